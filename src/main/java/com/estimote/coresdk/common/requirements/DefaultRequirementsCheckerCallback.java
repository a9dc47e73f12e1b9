/*
 * Prompts the user to fix the Bluetooth, location service and location permission requirements
 * that SystemRequirementsChecker reports as missing. The shared callback remembers the calling
 * activity. When it receives a non-empty set, it starts the nested Activity with that set as an
 * intent extra. The nested Activity takes one requirement at a time: on each resume, and when a
 * dialog is dismissed, it shows a dialog, a Bluetooth enable request or a permission request. When
 * the list is empty, it clears the callback's activity and finishes. A Bluetooth refusal is stored
 * on the shared callback, so later checks drop BLUETOOTH_DISABLED instead of asking again.
 */
package com.estimote.coresdk.common.requirements;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.estimote.coresdk.R;
import com.estimote.coresdk.common.internal.utils.Preconditions;

import java.util.EnumSet;
import java.util.LinkedList;

/**
 * Default callback that prompts the user to fulfil missing requirements.
 * get() returns the shared instance.
 * The prompting {@link Activity} finishes once all requirements have been handled, and the callback
 * does not start it again for the same calling activity while it is in progress.
 */
@TargetApi(Build.VERSION_CODES.M)
public class DefaultRequirementsCheckerCallback implements SystemRequirementsChecker.Callback {
    /**
     * Created on the first get() and kept in a static field, so bluetoothDenied and alreadyStarted
     * persist across separate checks.
     */
    private static DefaultRequirementsCheckerCallback INSTANCE;
    /**
     * True from the moment the prompt activity is started until setActivity receives a different
     * activity; while true, further missing-requirement reports are ignored.
     */
    private boolean alreadyStarted;
    private android.app.Activity activity;
    /**
     * Set only in onActivityResult after a refused Bluetooth request; nothing here resets it, so
     * Bluetooth is not requested again while the instance lives.
     */
    private boolean bluetoothDenied;

    static DefaultRequirementsCheckerCallback get() {
        if (INSTANCE == null) {
            INSTANCE = new DefaultRequirementsCheckerCallback();
        }
        return INSTANCE;
    }

    /**
     * Passing the same activity again keeps alreadyStarted, so repeated checks from one screen do
     * not stack prompt activities; a different activity clears it. Returns this so the result can
     * go straight into check.
     */
    public DefaultRequirementsCheckerCallback setActivity(android.app.Activity activity) {
        if (this.activity != activity) {
            alreadyStarted = false;
        }
        this.activity = activity;
        return this;
    }

    @Override
    public void onRequirementsMissing(EnumSet<SystemRequirementsChecker.Requirement> requirements) {
        if (alreadyStarted) {
            return;
        }
        
        // This removes from the set passed in, which check builds fresh on each call. For example,
        // after a refusal, a set of only BLUETOOTH_DISABLED becomes empty and takes the else
        // branch.
        if (bluetoothDenied) {
            requirements.remove(SystemRequirementsChecker.Requirement.BLUETOOTH_DISABLED);
        }

        if (!requirements.isEmpty()) {
            alreadyStarted = true;
            activity.startActivity(Activity.createIntent(activity, requirements));
        } else {
            // Nothing is left to prompt for, so the reference is dropped; alreadyStarted is left
            // unchanged.
            activity = null;
        }
    }

    // Walks the user through the missing requirements one at a time
    public static class Activity extends android.app.Activity {
        /**
         * Request codes that tell the permission result and the Bluetooth enable result apart in
         * their respective callbacks.
         */
        private static final int REQUEST_LOCATION_PERMISSION = 1002;
        private static final int REQUEST_ENABLE_BT = 1001;
        private LinkedList<SystemRequirementsChecker.Requirement> requirementsToFulfil;

        static Intent createIntent(Context context, EnumSet<SystemRequirementsChecker.Requirement> requirements) {
            Intent intent = new Intent(context, Activity.class);
            // EnumSet is Serializable, so it travels as an extra; a null set throws here before
            // anything is started.
            intent.putExtra("requirements", Preconditions.checkNotNull(requirements));
            return intent;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            EnumSet<SystemRequirementsChecker.Requirement> requirements = (EnumSet<SystemRequirementsChecker.Requirement>) getIntent().getSerializableExtra("requirements");
            // The copy follows EnumSet iteration order, which is declaration order:
            // LOCATION_PERMISSION, then LOCATION_DISABLED, then BLUETOOTH_DISABLED. A missing
            // extra yields an empty list, so the activity finishes on its first resume.
            requirementsToFulfil = requirements != null ? new LinkedList<SystemRequirementsChecker.Requirement>(requirements) : new LinkedList<SystemRequirementsChecker.Requirement>();
        }

        @Override
        protected void onResume() {
            super.onResume();

            // Returning from location settings, the Bluetooth request or the permission request
            // resumes this activity, which advances to the next requirement.
            fulfilNextRequirement();
        }

        private void fulfilNextRequirement() {
            if (requirementsToFulfil.isEmpty()) {
                DefaultRequirementsCheckerCallback.get().activity = null;
                finish();
                return;
            }
            // The requirement is removed before it is handled, so a later resume moves on rather
            // than repeating it.
            SystemRequirementsChecker.Requirement requirement = requirementsToFulfil.removeFirst();
            switch (requirement) {
                case LOCATION_DISABLED:
                    buildLocationAccessDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaves for system settings; the next requirement is taken up in
                            // onResume on return.
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).show();
                    break;
                case BLUETOOTH_DISABLED:
                    if (DefaultRequirementsCheckerCallback.get().bluetoothDenied) {
                        fulfilNextRequirement();
                    } else {
                        try {
                            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                        } catch (ActivityNotFoundException exception) {
                            // With no activity to handle the enable request, this is treated as a
                            // refusal: the flag is set, a toast is shown, and processing continues
                            // immediately.
                            onActivityResult(REQUEST_ENABLE_BT, RESULT_CANCELED, null);
                            fulfilNextRequirement();
                        }
                    }
                    break;
                case LOCATION_PERMISSION:
                    // The rationale dialog appears only when the system asks for one; cancelling
                    // it skips the permission request and moves on.
                    if (SystemRequirementsHelper.shouldShowCoarseLocationRequestPermissionRationale(this)) {
                        buildPermissionRationaleDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                            }
                        }).show();
                    } else {
                        requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                    }
                    break;
                default:
                    throw new RuntimeException("Unknown requirement: " + requirement);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any result other than OK, including cancel, counts as a refusal.
            if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
                DefaultRequirementsCheckerCallback.get().bluetoothDenied = true;
                Toast.makeText(this, getString(R.string.error_no_bluetooth_enabled), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_LOCATION_PERMISSION) return;

            // Only the single coarse-location permission is requested, so anything other than one
            // granted result, including an empty array, shows the denial toast.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), R.string.error_no_location_permission, Toast.LENGTH_LONG).show();
            }
        }

        private AlertDialog.Builder buildPermissionRationaleDialog(DialogInterface.OnClickListener okListener) {
            return createAlertDialogBuilder()
                .setTitle(R.string.requesting_location_permission)
                .setMessage(R.string.requesting_location_access_rationale)
                .setPositiveButton(android.R.string.ok, okListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        fulfilNextRequirement();
                    }
                })
                .setCancelable(true);
        }

        private AlertDialog.Builder buildLocationAccessDialog(DialogInterface.OnClickListener positiveListener) {
            return createAlertDialogBuilder()
                .setTitle(R.string.requesting_location_access)
                .setMessage(R.string.requesting_location_access_rationale)
                .setPositiveButton(R.string.requesting_location_access_ok, positiveListener)
                .setNegativeButton(R.string.requesting_location_access_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fulfilNextRequirement();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        fulfilNextRequirement();
                    }
                })
                .setCancelable(true);
        }

        /**
         * Chooses between two theme resource ids depending on whether the device runs LOLLIPOP_MR1
         * or later.
         */
        private AlertDialog.Builder createAlertDialogBuilder() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ?
                    new AlertDialog.Builder(this, 16974546) :
                    new AlertDialog.Builder(this, 16973939);
        }
    }
}
