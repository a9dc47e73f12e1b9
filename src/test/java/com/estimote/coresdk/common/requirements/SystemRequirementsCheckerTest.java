/*
 * Checks SystemRequirementsChecker under Robolectric. check reports the set of missing Requirement
 * values to a callback and returns whether none is missing, and checkWithDefaultDialogs starts an
 * activity that prompts the user to switch Bluetooth on. The first test grants the Bluetooth
 * permissions and expects an empty report, then turns Bluetooth, location mode and the location
 * permissions off and expects every requirement reported. The second test walks the prompt through
 * a declined request and checks that a later check starts no new prompt.
 */
package com.estimote.coresdk.common.requirements;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;

import com.estimote.coresdk.R;
import com.estimote.coresdk.common.requirements.SystemRequirementsChecker.Requirement;
import com.estimote.coresdk.service.BeaconServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemRequirementsCheckerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends one set, so index 0 is the first check's report and index 1 the
     * second's.
     */
    private final List<EnumSet<Requirement>> missing = new ArrayList<>();
    private final SystemRequirementsChecker.Callback callback = new SystemRequirementsChecker.Callback() {
        @Override
        public void onRequirementsMissing(EnumSet<Requirement> requirements) {
            missing.add(requirements);
        }
    };

    @Test
    public void reportsWhatTheDeviceMissesForScanning() {
        new BeaconServiceClient();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // With both Bluetooth permissions granted, check returns true and still reports, with an
        // empty set.
        assertTrue(SystemRequirementsChecker.check(context, callback));
        assertEquals(EnumSet.noneOf(Requirement.class), missing.get(0));
        // The manifest declares the scanning service and the Bluetooth permissions.
        assertTrue(SystemRequirementsHelper.checkAllPermissions(context));

        // These three changes switch off the adapter, location mode and both location permissions,
        // which the allOf assertion below requires to cover every Requirement constant.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(SystemRequirementsChecker.check(context, callback));
        assertEquals(EnumSet.allOf(Requirement.class), missing.get(1));
    }

    @Test
    public void defaultDialogsAskToSwitchBluetoothOn() {
        new BeaconServiceClient();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity app = Robolectric.setupActivity(Activity.class);

        // Returns false because Bluetooth is off, and starts the prompt activity. Its intent is
        // captured next and used to build DefaultRequirementsCheckerCallback.Activity.
        assertFalse(SystemRequirementsChecker.checkWithDefaultDialogs(app));
        Intent prompts = shadowOf(app).getNextStartedActivity();
        ActivityController<DefaultRequirementsCheckerCallback.Activity> walk =
                Robolectric.buildActivity(DefaultRequirementsCheckerCallback.Activity.class, prompts).setup();
        // The prompt asks for Bluetooth through a for-result request, so the test takes the intent
        // from the started-for-result list.
        Intent request = shadowOf(walk.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // The user declines: told why, and not asked again.
        walk.pause();
        // The result is delivered between pause and resume, as when the user returns from the
        // system dialog.
        shadowOf(walk.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        walk.resume();
        assertEquals(context.getString(R.string.error_no_bluetooth_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(walk.get().isFinishing());
        // Clears the record of started activities so that the null check below sees only what the
        // second check starts.
        shadowOf(app).clearNextStartedActivities();
        // Bluetooth is still off, so the check again reports false, but after the refusal it
        // starts no new prompt.
        assertFalse(SystemRequirementsChecker.checkWithDefaultDialogs(app));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
