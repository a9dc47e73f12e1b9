package com.estimote.coresdk.scanning.internal;

import android.os.Build;

public class DeviceUtils
{
	/**
	 * For some devices that had problems, the batch mode may be not used.
	 */
	public static boolean canUseBatchScanMode()
	{
		// Batch scanning is off only for Samsung models whose names begin with "sm-g"; every other
		// device may use it.
		return !("samsung" .compareToIgnoreCase(Build.MANUFACTURER) == 0 &&
				Build.MODEL.toLowerCase().startsWith("sm-g"));
	}

	/**
	 * For some devices that had problems, the hardware filters may need to be disabled.
	 */
	public static boolean canUseHardwareFilters()
	{
		// The manufacturer comparison ignores case, and the model prefixes are compared in lower
		// case.
		return !("motorola" .compareToIgnoreCase(Build.MANUFACTURER) == 0 &&
			(Build.MODEL.toLowerCase().startsWith("motoe") ||
				Build.MODEL.toLowerCase().startsWith("xt1526") ||
				Build.MODEL.toLowerCase().startsWith("xt1021") ||
				Build.MODEL.toLowerCase().startsWith("xt0000")));
	}
}
