package com.talveno.mobilize.ddsclient.util;

/**
 * Utility class for OS-specific functions.
 */
public class OsUtil
{

	/**
	 * Checks if the OS is Windows
	 * @return true if os name contains "windows", ignoring case
	 */
	public static boolean isWindows()
	{
		// Matches any OS name containing "windows" in any case. The "unknown" fallback counts as
		// not Windows.
		return getOsName().toLowerCase().indexOf("windows") >= 0 ;
	}
	
	/**
	 * Retrieves the name of the operating system from the system property
	 * "os.name" Returns 'unknown' if the value is not available
	 * @return the name of the operating system from the system property
	 * "os.name" Returns 'unknown' if the value is not available
	 */
	public static String getOsName()
	{
		return System.getProperty("os.name", "unknown");
	}
}
