/*
 * Adapts the pre-Lollipop BluetoothAdapter.startLeScan API to BluetoothScannerAdapter. When the
 * device lacks Bluetooth LE or the Bluetooth service, the constructor leaves adapter and
 * leScanCallback null, and start then refuses to scan. Each advertisement the system reports is
 * parsed into a ScanRecord and forwarded with a SystemClock.elapsedRealtime timestamp; scan
 * settings and filters are not applied.
 */
package com.estimote.sdk.service.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.service.internal.filters.DeviceFilterSet;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class JellyBeanBluetoothAdapter implements BluetoothScannerAdapter
{
	private final BluetoothAdapter adapter;
	private final BluetoothAdapter.LeScanCallback leScanCallback;
	private final BluetoothScanner.ScannerCallback callback;
	private final Context context;
	private boolean isScanning;

	public JellyBeanBluetoothAdapter(Context context, BluetoothScanner.ScannerCallback callback)
	{
		this.context = context;
		Preconditions.checkNotNull(context, "context == null");

		this.callback = Preconditions.checkNotNull(callback, "callback == null");

		// Without the BLE feature both final fields are null, and start returns false at the
		// adapter check.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			//not supported
			adapter = null;
			leScanCallback = null;
			return;
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
		{
			adapter = bluetoothManager.getAdapter();
			leScanCallback = new InternalLeScanCallback();
		}
		else
		{
			adapter = null;
			leScanCallback = null;
		}
	}

	private class InternalLeScanCallback implements BluetoothAdapter.LeScanCallback
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			// The timestamp is taken when this callback runs, in milliseconds since boot, because
			// the legacy callback supplies no time of its own.
			callback.onLeScan(device, rssi, ScanRecord.parseFromBytes(scanRecord),
					SystemClock.elapsedRealtime());
		}
	}

	@Override
	public boolean start()
	{
		// A second start while already scanning returns false, the same as a failed start.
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

		// Only a refusal by startLeScan is reported through onError; the earlier checks just log
		// and return false.
		if (!adapter.startLeScan(leScanCallback))
		{
			L.wtf("Bluetooth adapter did not start le scan");
			callback.onError(-1);
			return false;
		}
		else
		{
			isScanning = true;
			return true;
		}
	}

	@Override
	public void stop()
	{
		try
		{
			// Cleared before stopLeScan so that an exception from the adapter still leaves the
			// adapter startable.
			isScanning = false;
			if (adapter != null)
			{
				adapter.stopLeScan(leScanCallback);
			}
		}
		catch (Exception e)
		{
			L.wtf("BluetoothAdapter throws unexpected exception", e);
		}
	}

	@Override
	public void destroy()
	{
		stop();
	}

	/**
	 * Nothing to apply: startLeScan takes no scan mode or report delay.
	 */
	@Override
	public void updateScanSettings(ScanPeriodData scanPeriodData, boolean backgroundMode, boolean isInAnyRegion)
	{

	}

	@Override
	public void updateFilters(DeviceFilterSet filterSet)
	{
		//not supported on jellybean
	}
}
