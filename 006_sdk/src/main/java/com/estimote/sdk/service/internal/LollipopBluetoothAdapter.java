/*
 * Runs Bluetooth LE scans through the Lollipop BluetoothLeScanner API, using a
 * ScanSettings.Builder and a ScanFilter list that start passes to startScan. updateScanSettings
 * and updateFilters rewrite these, and stop and restart a running scan so the changes take effect.
 * Results, single or batched, are parsed into ScanRecord and sent to the ScannerCallback; batches
 * also raise onScanCycleCompleted at most once per scan period. A too-many-filters failure turns
 * hardware filtering off for the life of the object and restarts the scan without filters.
 */
package com.estimote.sdk.service.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.estimote.sdk.internal.Flags;
import com.estimote.sdk.internal.Objects;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.service.internal.filters.DeviceFilterSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopBluetoothAdapter implements BluetoothScannerAdapter
{
	/** There are too many filters for hardware filters. Turn off hardware filters. */
	public static final int TOO_MANY_FILTERS_ERROR = -99;

	private final ScanSettings.Builder settings;
	private final List<ScanFilter> filters = new ArrayList<>();

	private final ScanCallback leScanCallback;
	private final Context context;
	private final BluetoothScanner.ScannerCallback callback;
	private final BluetoothAdapter adapter;
	private boolean isScanning;
	private Integer lastScanError;
	private BluetoothLeScanner scanner;
	private boolean batchMode;
	/**
	 * Tells whether to disable hardware filters. Set after the scanner reports too many filters.
	 */
	private boolean disableHardwareFiltering;
	private ScanPeriodData scanPeriod;

	public LollipopBluetoothAdapter(Context context, ScanPeriodData scanPeriodData, BluetoothScanner.ScannerCallback callback)
	{
		this.context = context;
		Preconditions.checkNotNull(context, "context == null");
		this.callback = Preconditions.checkNotNull(callback, "callback == null");
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			//not supported
			L.i("No Bluetooth LE on this device.");
			adapter = null;
			scanner = null;
			leScanCallback = null;
			settings = null;
			return;
		}

		this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (adapter != null)
		{
			try
			{
				// Batching needs hardware offload support, the DISABLE_BATCH_SCANNING flag unset
				// and DeviceUtils approving the device; a NullPointerException from these checks
				// counts as unsupported.
				batchMode = adapter.isOffloadedScanBatchingSupported() && !Flags.DISABLE_BATCH_SCANNING.isSet(context)
						&& DeviceUtils.canUseBatchScanMode();
			}
			catch (NullPointerException e)
			{
				//better not use the batch mode than crash the whole application
				batchMode = false;
			}
			scanner = this.adapter.getBluetoothLeScanner();
		}
		else
		{
			batchMode = false;
		}

		settings = new ScanSettings.Builder();
		// isScanning is still false here, so this only fills the builder and records scanPeriod;
		// no restart runs before leScanCallback is assigned.
		updateScanSettings(scanPeriodData, true, false);
		leScanCallback = new ScanCallback()
		{
			private Long lastBatchTime;

			private Long timeSinceLastBatch(long allBatchesReceivedTimeMillis)
			{
				// Null until the first reported cycle, so the first batch always completes a
				// cycle.
				return lastBatchTime != null ? allBatchesReceivedTimeMillis - lastBatchTime : null;
			}

			@Override
			public void onScanResult(int callbackType, ScanResult result)
			{
				// getTimestampNanos is in nanoseconds, so for example 5,000,000,000 becomes 5000
				// ms.
				callback.onLeScan(result.getDevice(), result.getRssi(),
						wrap(result.getScanRecord()), TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos()));
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results)
			{
				for (ScanResult result : results)
				{
					callback.onLeScan(result.getDevice(), result.getRssi(),
							wrap(result.getScanRecord()), TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos()));
				}

				long allBatchesReceivedTimeMillis = SystemClock.elapsedRealtime();
				Long timeFromLastBatch = timeSinceLastBatch(allBatchesReceivedTimeMillis);
				// With scanPeriodMillis 1000, a first batch at t=0 reports a cycle and a batch at
				// 600 ms does not, because lastBatchTime moves only when a cycle is reported. A
				// batch at 1200 ms reports the next cycle.
				if (timeFromLastBatch == null || timeFromLastBatch > LollipopBluetoothAdapter.this.scanPeriod.scanPeriodMillis)
				{
					callback.onScanCycleCompleted();
					lastBatchTime = allBatchesReceivedTimeMillis;
				}
			}

			@Override
			public void onScanFailed(int errorCode)
			{
				// Cleared first, so that the start in the too-many-filters branch below is allowed.
				isScanning = false;

				//do not report error again if it happened once
				if (Objects.equal(lastScanError, errorCode))
				{
					return;
				}
				lastScanError = errorCode;

				L.e(String.format("Unable to start BLE scanning. Error code %d", errorCode));

				// Filters are cleared and disableHardwareFiltering is set before the restart, so
				// the new startScan runs with an empty list and updateFilters will not refill it.
				if (errorCode == TOO_MANY_FILTERS_ERROR)
				{
					L.d("Detected hardware filters problem (too many filters). Switching hardware filters off.");
					disableHardwareFiltering = true;
					filters.clear();

					start();
				}
				else
				{
					// Other codes reach the callback only as -1; a repeat of the same code before
					// the next start is dropped by the check above.
					callback.onError(-1);
				}
			}
		};
	}

	/**
	 * Updates scan settings. On Lollipop update may require to stop scanning and start it again if there was any
	 * change to apply it to the scanner.
	 */
	@Override
	public void updateScanSettings(ScanPeriodData scanPeriodData, boolean backgroundMode, boolean isInAnyRegion)
	{
		this.scanPeriod = scanPeriodData;
		if (settings == null)
		{
			//the BT LE is not supported in this device
			return;
		}
		// In batch mode outside any region, results are held for one scan period (for example
		// 10000 ms) and delivered through onBatchScanResults; otherwise a delay of 0 reports each
		// result at once.
		if (batchMode && !isInAnyRegion)
		{
			//batch size is in milliseconds
			settings.setReportDelay(scanPeriodData.scanPeriodMillis);
		}
		else
		{
			//disable batch mode
			settings.setReportDelay(0);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			settings.setCallbackType(
					ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		}

		//balanced scan in background, low latency scan in foreground
		settings.setScanMode(backgroundMode ? ScanSettings.SCAN_MODE_BALANCED :
				ScanSettings.SCAN_MODE_LOW_LATENCY);

		// The builder is read only in start, so a running scan must restart for the change to
		// apply.
		if (isScanning)
		{
			stop();
			start();
		}
	}

	private ScanRecord wrap(android.bluetooth.le.ScanRecord scanRecord)
	{
		return ScanRecord.parseFromBytes(scanRecord.getBytes());
	}

	public boolean isBatchMode()
	{
		return batchMode;
	}

	@Override
	public void updateFilters(DeviceFilterSet filterSet)
	{
		// When Bluetooth is unavailable or hardware filtering is ruled out, the current filter
		// list is kept unchanged.
		if (adapter == null || !adapter.isEnabled() || adapter.getState() != BluetoothAdapter.STATE_ON)
		{
			return;
		}

		if (!adapter.isOffloadedFilteringSupported() ||
				Flags.DISABLE_HARDWARE_FILTERING.isSet(context) ||
				disableHardwareFiltering ||
				!DeviceUtils.canUseHardwareFilters())
		{
			return;
		}

		// PacketFilterProvider turns the DeviceFilterSet into the ScanFilter list handed to
		// startScan.
		filters.clear();
		filters.addAll(PacketFilterProvider.createFilters(filterSet));

		L.d("Filters updated: " + filters.size() + " filters");

		//restart the scan to apply the new filters
		if (isScanning)
		{
			stop();
			start();
		}
	}

	@Override
	public boolean start()
	{
		if (isScanning) return false;

		if (adapter == null)
		{
			L.d("No bluetooth adapter on this device, not starting scanning.");
			return false;
		}

		if (adapter.getState() != BluetoothAdapter.STATE_ON)
		{
			L.d("Bluetooth is off, not starting scanning");
			return false;
		}

		if (!adapter.isEnabled())
		{
			L.d("Bluetooth is disabled, not starting scanning");
			return false;
		}

		// The scanner can be null if Bluetooth was off at construction, so it is fetched again on
		// each start until available.
		if (scanner == null)
		{
			scanner = adapter.getBluetoothLeScanner();
		}
		if (scanner == null)
		{
			L.d("Bluetooth is disabled, not starting scanning");
			return false;
		}

		try
		{
			// Reset so that an error code already seen in an earlier session is reported again
			// after this start.
			lastScanError = null;
			scanner.startScan(filters, settings.build(), leScanCallback);
		}
		catch (Exception e)
		{
			L.e("Bluetooth is off, not starting scanning", e);
			callback.onError(-1);
			return false;
		}

		isScanning = true;
		return true;
	}

	@Override
	public void stop()
	{
		try
		{
			// The scanner is called only while Bluetooth is on; otherwise just the flag is cleared
			// below.
			if (isScanning && scanner != null && adapter != null && adapter.isEnabled() &&
					adapter.getState() == BluetoothAdapter.STATE_ON)
			{
				//flush devices waiting in the batch before next scan
				if (batchMode)
				{
					// Delivers results still held in the batch to onBatchScanResults before the
					// scan ends.
					scanner.flushPendingScanResults(leScanCallback);
				}
				scanner.stopScan(leScanCallback);
			}

		}
		catch (Exception e)
		{
			L.wtf("BluetoothAdapter throws unexpected exception", e);
		}
		// Outside the try so that the flag is cleared even when the scanner throws, which lets
		// start run again.
		isScanning = false;
	}

	@Override
	public void destroy()
	{
		stop();
	}
}
