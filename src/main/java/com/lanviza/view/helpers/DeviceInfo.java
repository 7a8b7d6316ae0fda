package com.lanviza.view.helpers;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.lanviza.Constants;

/**
 * Collects device facts once per instance; each probe caches its own result so repeated calls skip
 * file and system reads.
 */
public class DeviceInfo {

	private static final String TEST_KEYS = "test-keys";

	private static final String OS_VERSION_PROPERTY = "os.version";
	private static final String MEM_INFO_PATH = "/proc/meminfo";
	private static final String CPU_DIR_PATH = "/sys/devices/system/cpu/";
	private static final String SUPERUSER_APK_PATH = "/system/app/Superuser.apk";

	private JSONObject cachedInfo;
	/**
	 * -1 means not yet probed; any value of 0 or more is returned as is on later calls.
	 */
	private int cpuCoreCount = -1;
	private int memorySizeKb = -1;

	/**
	 * Returns the total size of device's physical memory in kB
	 *
	 * @return total number of kB of memory
	 */
	private int readMemorySize() {

		// matches() needs the whole line to fit, so a line like "MemTotal:  3824364 kB" yields
		// 3824364.
		final Pattern memInfoTotalPattern = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB"); // Form "NNNNNNkB"

		try {
			if (memorySizeKb >= 0) {
				return memorySizeKb;
			}

			// Set to 0 before reading so a file without a MemTotal line still caches 0 instead of
			// probing again.
			memorySizeKb = 0;

			BufferedReader reader = new BufferedReader(new FileReader(MEM_INFO_PATH));
			String line;

			while ((line = reader.readLine()) != null) {
				Matcher memInfoTotalMatcher = memInfoTotalPattern.matcher(line);
				if (memInfoTotalMatcher.matches()) {
					memorySizeKb = Integer.valueOf(memInfoTotalMatcher.group(1));
					break;
				}
			}

			reader.close();

			return memorySizeKb;
		} catch (Exception e) {
			Log.e(Constants.TAG, "failed to get memory size");

			return 0;
		}
	}

	/**
	 * Returns the number of available CPU cores.
	 *
	 * @return number of CPU cores
	 */
	private int countCpuCores() {
		try {
			if (cpuCoreCount >= 0) {
				return cpuCoreCount;
			}

			// Get directory containing CPU info
			File dir = new File(CPU_DIR_PATH);

			// Filter to only list the devices we care about
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File directory, String name) {
					// Check if filename is "cpu", followed by a number
					return Pattern.matches("cpu[0-9]+", name);
				}
			};

			// Return the number of CPU cores
			cpuCoreCount = dir.listFiles(filter).length;

			return cpuCoreCount;
		} catch (Exception e) {
			// fallback to a single core if Exception occurs
			// this is a precautious default value
			cpuCoreCount = 1;

			return cpuCoreCount;
		}
	}

	/**
	 * Reads OS version string
	 *
	 * @return OS version string
	 */
	private String readOsVersion() {
		return System.getProperty(OS_VERSION_PROPERTY);
	}

	/**
	 * Checks if phone is rooted.
	 *
	 * @return True if device is rooted
	 */
	private boolean isRooted() {

		// get from build info
		String tags = Build.TAGS;
		if (tags != null && tags.contains(TEST_KEYS)) {
			return true;
		}

		// check if /system/app/Superuser.apk is present
		try {
			File file = new File(SUPERUSER_APK_PATH);
			boolean superUserApkExists = file.exists();
			if (superUserApkExists) {
				return true;
			}
		} catch (Throwable e1) {
			// ignore
		}

		return false;
	}

	private static String getOsBuildNumber() {

		// The fingerprint is expected to hold "<release>/<build>/"; for release 9 and
		// "brand/x/y:9/PQ3A/123:user" this yields "PQ3A".
		String fingerprint = Build.FINGERPRINT;
		String buildNumber = fingerprint;
		String start = Build.VERSION.RELEASE + "/";
		try {
			buildNumber = fingerprint.substring(fingerprint.indexOf(start));
			buildNumber = buildNumber.replace(start, "");
			buildNumber = buildNumber.substring(0, buildNumber.indexOf("/"));
		} catch (Exception e) {
			Log.e("getOSBuildNumber", "Exception while parsing - " + e.getMessage());
		}

		return buildNumber;
	}

	/**
	 * Collects information about the device and returns it as a JSON object.
	 * The result is cached after the first call.
	 *
	 * @return Constructed JSON object
	 */
	public JSONObject getDeviceInfo(Context context) {
		// Once built the object is kept even if filling it failed partway, so later calls never
		// retry missing fields.
		if (cachedInfo != null) {
			return cachedInfo;
		}

		// Any exception leaves the fields already put and drops the rest silently.
		try {
			cachedInfo = new JSONObject();

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();

			cachedInfo.put("product", Build.PRODUCT);
			cachedInfo.put("deviceModel", Build.MODEL);
			cachedInfo.put("brand", Build.BRAND);
			cachedInfo.put("bootloader", Build.BOOTLOADER);
			cachedInfo.put("board", Build.BOARD);
			cachedInfo.put("deviceId", Build.ID);
			cachedInfo.put("device", Build.DEVICE);
			cachedInfo.put("display", Build.DISPLAY);
			cachedInfo.put("manufacturer", Build.MANUFACTURER);
			cachedInfo.put("osRelease", Build.VERSION.RELEASE);
			cachedInfo.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
			cachedInfo.put("screenWidth", String.valueOf(metrics.widthPixels));
			cachedInfo.put("screenHeight", String.valueOf(metrics.heightPixels));
			cachedInfo.put("screenDensity", String.valueOf(metrics.densityDpi));
			// Numeric values are stored as strings, so "cpuCores" is "4", not 4.
			cachedInfo.put("cpuCores", String.valueOf(countCpuCores()));
			cachedInfo.put("abi", Build.CPU_ABI);
			cachedInfo.put("abi2", Build.CPU_ABI2);
			cachedInfo.put("memorySize", String.valueOf(readMemorySize()));
			cachedInfo.put("osVersion", readOsVersion());
			cachedInfo.put("fingerprint", Build.FINGERPRINT);
			cachedInfo.put("isRoot", String.valueOf(isRooted()));
			cachedInfo.put("localeCountry", Locale.getDefault().getCountry());
			cachedInfo.put("localeLanguage", Locale.getDefault().getLanguage());

		} catch (Exception ignored) {

		}

		return cachedInfo;
	}
}
