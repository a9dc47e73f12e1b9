package com.estimote.sdk.service.internal;

import com.estimote.sdk.service.internal.filters.DeviceFilterSet;

/**
 * Each Android API has different Bluetooth scanner. This class is a common interface for all of those and
 * handles differences between them.
 */
public interface BluetoothScannerAdapter
{
	/**
	 * Returns false when scanning could not begin; callers keep their own state unchanged in that
	 * case.
	 */
	boolean start();

	void stop();

	/**
	 * Releases the scanner for good; the implementations shown do this by stopping any running
	 * scan.
	 */
	void destroy();

	/**
	 * Updates scan settings. May require to stop scanning and start it again to use new settings.
	 */
	void updateScanSettings(ScanPeriodData scanPeriodData, boolean backgroundMode, boolean isInAnyRegion);

	/**
	 * Implementations without filter support may ignore the set entirely.
	 */
	void updateFilters(DeviceFilterSet filterSet);
}
