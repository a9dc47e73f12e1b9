package com.estimote.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.service.BeaconService;

import java.util.List;

/**
 * Prepared to help you get right permissions and verify whether system requirements are met.
 */
public class SystemRequirementsHelper {

    /**
     * Logged by hasBluetoothPermissions when either of the two permissions is not granted.
     */
    private static final String BLUETOOTH_PERMISSIONS_MSG =
        "AndroidManifest.xml does not contain android.permission.BLUETOOTH or " +
            "android.permission.BLUETOOTH_ADMIN permissions. You need to have declared both permissions.";
    private static final String SERVICE_MISSING_MSG =
        "AndroidManifest.xml does not contain BeaconService declaration.";
    private static final String TARGETING_NOT_M_LOCATION_PERMISSION_MSG =
        "Although your app is not targeting Android M (SDK 23) in order to scan in background " +
            "you need to acquire one of the location permissions: " +
            "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION";
    private static final String TARGETING_M_OR_ABOVE_PERMISSION_MSG =
        "Your app is targeting Android M (SDK 23). " +
            "You need to acquire one the location permissions: " +
            "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION";
    private static final String LOCATION_SERVICE_REQUIRED_MSG =
        "On Android M and above detecting beacons requires Location to be turned on. " +
            "You should ask user to enable it. See SystemRequirementsHelper#isLocationServiceForBluetoothLeEnabled.";

    /**
     * Checks whether the device runs SDK 18 or above and has Bluetooth LE.
     */
    public static boolean isBluetoothLeAvailable(Context context) {
        // Short-circuit order keeps the feature lookup from running below SDK 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
            context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Checks whether Bluetooth is enabled. You should check this before turning on the beacon service.
     */
    public static boolean isBluetoothEnabled(Context context) {
        // BluetoothManager is only requested on SDK 18 and above; older devices report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager
                = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            // A device without a Bluetooth adapter yields null here, which counts as disabled.
            return adapter != null && adapter.isEnabled();
        }
        return false;
    }

    /**
     * Returns true only if user has enabled Location Service needed for detecting beacons.
     *
     * @return True when sdk < 23 is used or Location mode is not turned off.
     */
    public static boolean isLocationServiceForBluetoothLeEnabled(Context context) {
        // Below SDK 23 the location setting is not required for scanning, so this always reports
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        try {
            int locationMode =
                Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * True when either fine or coarse location is granted; one of the two is enough.
     */
    public static boolean hasAnyLocationPermission(Context context) {
        int fineLocationPermission =
            context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission =
            context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED ||
            coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if everything related to system is ok to turn on the beacon service.
     *
     * @return Returns true if the following are true:
     * Application has Bluetooth permissions and, on SDK 23 and above, Location turned on and
     * the location permissions it needs (ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION).
     * <p/>
     * Package contains {@link com.estimote.sdk.service.BeaconService} declaration
     */
    public static boolean checkAllPermissions(Context context) {
        // These two checks log their own error messages before returning false.
        if (!hasBluetoothPermissions(context) || !hasServiceDeclaration(context))
        {
            return false;
        }

        // Below SDK 23 no location requirement is checked
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Location mode is checked before permissions, so an app with Location off fails even if
        // it holds the permissions.
        if (!isLocationServiceForBluetoothLeEnabled(context)) {
            L.e(LOCATION_SERVICE_REQUIRED_MSG);
            return false;
        }

        // Apps targeting SDK 23 or above must hold a location permission
        if (isAppTargetingMarshmallowOrLater(context)) {
            if (hasAnyLocationPermission(context)) {
                return true;
            } else {
                L.e(TARGETING_M_OR_ABOVE_PERMISSION_MSG);
                return false;
            }
        }

        // Apps targeting SDK 22 or below fail only when in background without a location permission
        if (!isForegroundApp(context) && !hasAnyLocationPermission(context)) {
            return false;
        }

        // Reached by every app targeting below SDK 23 that passes, so this message is logged even
        // when a permission is held.
        L.e(TARGETING_NOT_M_LOCATION_PERMISSION_MSG);
        return true;
    }

    /**
     * Below SDK 23 there is no runtime rationale, so false is returned.
     */
    public static boolean shouldShowCoarseLocationRequestPermissionRationale(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return false;
    }

    private static boolean hasBluetoothPermissions(Context context) {
        int bluetoothPermission = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        int bluetoothAdminPermission =
            context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
        if (bluetoothPermission != PackageManager.PERMISSION_GRANTED ||
            bluetoothAdminPermission != PackageManager.PERMISSION_GRANTED) {
            L.e(BLUETOOTH_PERMISSIONS_MSG);
            return false;
        }
        return true;
    }

    /**
     * An empty result means the manifest does not declare BeaconService.
     */
    private static boolean hasServiceDeclaration(Context context) {
        Intent intent = new Intent(context, BeaconService.class);
        List<ResolveInfo> resolveInfo =
            context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo.size() == 0) {
            L.e(SERVICE_MISSING_MSG);
            return false;
        }

        return true;
    }

    private static boolean isAppTargetingMarshmallowOrLater(Context context) {
        return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
    }

    /**
     * Uses ActivityManager API.
     *
     * @return Whether this app's package owns the top running task; true if that cannot be checked
     */
    private static boolean isForegroundApp(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Only the top task is requested; an empty list counts as not foreground.
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
            return !runningTaskInfo.isEmpty() &&
                context.getPackageName().equals(runningTaskInfo.get(0).topActivity.getPackageName());
        } catch (SecurityException e) {
            L.e("Checking if app is in foreground stopped working. " +
                "Please notify the SDK vendor at support@sdk-vendor.example.");
            return true;
        }
    }

}
