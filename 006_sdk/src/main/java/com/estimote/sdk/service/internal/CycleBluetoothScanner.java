/*
 * Drives a repeating scan cycle over a BluetoothScannerAdapter using alarms. start arms an alarm
 * for the scan period and starts the adapter. Each alarmTick posts work to the handler that either
 * ends the scan and waits, or scans again after the wait. The state moves from INITIALIZED to
 * SCANNING, then WAITING, then back to SCANNING; stop and destroy reset it to INITIALIZED, so
 * later ticks do nothing.
 */
package com.estimote.sdk.service.internal;

import android.content.Context;

import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.service.BeaconService;

public class CycleBluetoothScanner implements BluetoothScanner
{
	private final BluetoothScannerAdapter bluetoothScanner;

	private ScanPeriodData scanPeriods;
	private final Context context;
	private final ThreadedHandler handler;
	private final BluetoothScanner.ScannerCallback callback;

	private State state;

	public CycleBluetoothScanner(Context context, ThreadedHandler handler, ScanPeriodData scanPeriods,
								 BluetoothScannerAdapter scanner, BluetoothScanner.ScannerCallback callback)
	{
		this.handler = Preconditions.checkNotNull(handler, "handler == null");
		this.context = Preconditions.checkNotNull(context, "context == null");
		this.scanPeriods = Preconditions.checkNotNull(scanPeriods, "scanPeriods == null");
		this.callback = Preconditions.checkNotNull(callback, "callback != null");

		this.bluetoothScanner = scanner;

		this.state = State.INITIALIZED;
	}

	@Override
	public void setScanPeriods(ScanPeriodData scanPeriods)
	{
		this.scanPeriods = scanPeriods;
	}

	@Override
	public boolean start()
	{
		// Already scanning: the alarm set for the running period is left as it is.
		if (state == State.SCANNING)
		{
			return true;
		}

		// The alarm is armed before the adapter starts, so if the adapter fails while WAITING the
		// state stays WAITING and the next tick calls start again.
		BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);

		if (!bluetoothScanner.start())
		{
			L.d("Could not start Bluetooth scanning");
			return false;
		}

		state = State.SCANNING;
		return true;
	}

	@Override
	public void stop()
	{
		if (state == State.INITIALIZED)
		{
			return;
		}
		BeaconService.ScanAlarmBroadcastReceiver.cancelAlarm(context);
		state = State.INITIALIZED;
		bluetoothScanner.stop();
	}

	@Override
	public void destroy()
	{
		BeaconService.ScanAlarmBroadcastReceiver.cancelAlarm(context);
		state = State.INITIALIZED;
		bluetoothScanner.destroy();
	}

	@Override
	public void alarmTick()
	{
		// Ticks after stop or destroy, or before the first successful start, are ignored.
		if (state == State.INITIALIZED)
		{
			return;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == State.SCANNING)
				{
					// stop resets the state to INITIALIZED, so WAITING is set only afterwards;
					// with a zero wait time the nested alarmTick posts a new run that restarts
					// scanning at once.
					stop();

					callback.onScanCycleCompleted();
					state = State.WAITING;
					if (scanPeriods.waitTimeMillis == 0)
					{
						alarmTick();
					}
					else
					{
						BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.waitTimeMillis);
					}
				}
				else if (state == State.WAITING)
				{
					start();
				}

			}
		});
	}

	private enum State
	{
		INITIALIZED,
		SCANNING,
		WAITING
	}
}
