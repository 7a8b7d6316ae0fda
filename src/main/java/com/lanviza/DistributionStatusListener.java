/*
 * Callback that receives the backend's DistributionStatus answer.
 */
package com.lanviza;

public interface DistributionStatusListener {
    void onResponse(DistributionStatus status);
}
