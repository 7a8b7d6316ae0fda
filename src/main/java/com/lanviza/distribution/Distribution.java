/*
 * Checks the distribution status for an app token and reports it to the listener.
 */
package com.lanviza.distribution;

import com.lanviza.DistributionStatusListener;

public interface Distribution {
    void checkDistribution(String appToken, DistributionStatusListener listener);
}
