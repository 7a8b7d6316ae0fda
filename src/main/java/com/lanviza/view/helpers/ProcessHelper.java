package com.lanviza.view.helpers;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProcessHelper {

	/**
	 * Results, including -1 failures, are kept for the life of the process and never evicted, so a
	 * reused PID returns its old UID.
	 */
	private static Map<Integer,Integer> uidCache = new HashMap<>(64);

	/**
	 * Returns the UID for a process.
	 *
	 * @param pid PID to check.
	 * @return UID of process, or -1 on error.
	 */
	public static int getUidForPid(int pid) {

		try {
			if (uidCache.containsKey(pid)) {
				return uidCache.get(pid);
			}

			final String path = "/proc/" + pid + "/status";

			BufferedReader reader = new BufferedReader(new FileReader(path));
			String line;

			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Uid:")) {
					// Splitting on single whitespace assumes one separator after "Uid:"; index 1
					// is the real UID on the first field.
					int uid = Integer.valueOf(line.split("\\s")[1]);

					uidCache.put(pid, uid);

					reader.close();

					return uid;
				}
			}

			reader.close();
		} catch (Exception e) {
			// nop
		}

		// Failures are cached too, so a PID that could not be read stays -1 on later calls.
		uidCache.put(pid, -1);

		return -1;
	}

	/**
	 * Returns the UID for a process using the PID String.
	 *
	 * @param pid PID to check.
	 * @return UID of process, or -1 on error.
	 */
	public static int getUidForPid(String pid) {
		try {
			return getUidForPid(Integer.valueOf(pid));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Checks if the PID is a "logcat" process owned by the
	 * given UID, with a parent process ID of 1.
	 *
	 * @note This is an heuristic approach to see if the running process
	 * is a forked child of our process.
	 *
	 * @param pid PID to check.
	 * @param uid UID that must own the "logcat" process.
	 * @return True if the running process is a forked "logcat" child, false otherwise.
	 */
	public static boolean isLogcatProcess(int pid, int uid) {

		// read the process status and match owner, parent and name
		boolean nameOk = false;
		boolean parentOk = false;
		boolean uidOk = false;

		try {
			final String path = "/proc/" + pid + "/status";

			BufferedReader reader = new BufferedReader(new FileReader(path));
			String line;

			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Uid:")) {
					String[] split = line.split("\\s");
					int uidFound = Integer.valueOf(split[1]);
					if (uidFound == uid) {
						uidOk = true;
					} else {
						reader.close();

						return false;
					}
				}

				// verify parent process ID is "1" (indicating detached process)
				if (line.startsWith("PPid:")) {
					String[] split = line.split("\\s");
					int ppId = Integer.valueOf(split[1]);
					if (ppId == 1) {
						parentOk = true;
					} else {
						reader.close();

						return false;
					}
				}

				if (line.startsWith("Name:")) {
					String[] split = line.split("\\s");
					String name = split[1];

					if (name.equals("logcat")) {
						nameOk = true;
					} else {
						reader.close();

						return false;
					}
				}

				// Checked after each line so reading stops as soon as all three conditions hold.
				if (nameOk && uidOk && parentOk) {
					reader.close();

					return true;
				}
			}

			reader.close();
		} catch (Throwable t) {
			return false;
		}

		// for some reason, did not read enough info to determine process status, return false as this is not a valid logcat process
		return false;
	}

	/**
	 * Returns a string containing a list of comma-prefixed PIDs that belong to logcat and
	 * are owned by the given UID.
	 *
	 * @param uid UID owning the logcat processes.
	 * @return A string containing all the logcat PIDs for the given UID.
	 */
	public static String getLogcatPidsForUid(int uid) {

		// Each match is prefixed with a comma, e.g. PIDs 120 and 345 give ",120,345"; no match
		// gives "".
		String pids = "";

		List<String> allPids = listPids();

		for (String pidString : allPids) {
			// skip this PID if it does not belong to the specified user/UID
			if (getUidForPid(pidString) != uid) {
				continue;
			}

			String procName = getProcessName(pidString);

			// getProcessName returns "" on failure, never null, so equals is not called on null.
			if (procName.equals("logcat")) {
				pids += "," + pidString;
			}
		}

		return pids;
	}


	/**
	 * Returns process name for the given PID.
	 *
	 * @param pid PID to query.
	 * @return Name of process, or empty string if failed to resolve process name.
	 */
	public static String getProcessName(String pid) {
		try {
			final String path = "/proc/" + pid + "/status";

			BufferedReader reader = new BufferedReader(new FileReader(path));
			String line;

			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Name:")) {
					String[] split = line.split("\\s");
					String name = split[1];
					reader.close();

					return name;
				}
			}

			reader.close();
		} catch (Exception e) {
			// nop
		}

		// unable to resolve process name
		return "";
	}

	public static List<String> listPids() {
		File dir = new File("/proc/");
		// list() returns null if /proc cannot be read, which throws on the loop below.
		String[] entries = dir.list();
		List<String> list = new LinkedList<String>();
		// numeric entries in /proc are process IDs
		for (int j = 0; j < entries.length; j++) {
			if (ProcessHelper.isNumeric(entries[j])) {
				list.add(entries[j]);
			}
		}

		return list;
	}

	/**
	 * Checks if the given string is an integer value, return
	 * true if so, false otherwise.
	 *
	 * @param str String to check for integer value.
	 * @return true if string represents an integer value, false otherwise.
	 */
	private static boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}


	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for every running service with no limit.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

		int pid = android.os.Process.myPid();

		for (ActivityManager.RunningServiceInfo service : services) {
			// True if any service runs in this process, whatever its class.
			if (service.pid == pid) {
				return true;
			}
		}

		return false;
	}


	public static String getServiceClassName(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

		int pid = android.os.Process.myPid();

		for (ActivityManager.RunningServiceInfo service : services) {
			if (service.pid == pid) {
				// Returns the first matching service found; null means none runs in this process.
				return service.service.getShortClassName();
			}
		}

		return null;
	}

}
