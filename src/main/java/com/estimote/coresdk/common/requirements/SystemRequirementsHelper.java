package com.estimote.coresdk.common.requirements;

import android.Manifest;
import android.annotation.TargetApi;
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

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.service.BeaconService;

import java.util.List;

/**
 * A utility class for various checks related to system requirements to use {@link BeaconService}.
 */
public class SystemRequirementsHelper {
    private static final String LOCATION_SERVICE_REQUIRED_MSG = "On Android M and above detecting beacons requires Location to be turned on. You should ask user to enable it. See " +
        "SystemRequirementsHelper#isLocationServiceForBluetoothLeEnabled.";

    private static final String TARGETING_M_OR_ABOVE_PERMISSION_MSG = "Your app is targeting Android M (SDK 23). You need to acquire one the location permissions: " +
        "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION";

    private static final String TARGETING_NOT_M_LOCATION_PERMISSION_MSG = "Although your app is not targeting Android M (SDK 23) in order to scan in background you need to acquire one of the location " +
        "permissions: ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION";

    private static final String SERVICE_MISSING_MSG = "AndroidManifest.xml does not contain BeaconService declaration.";

    private static final String BLUETOOTH_PERMISSIONS_MSG = "AndroidManifest.xml does not contain android.permission.BLUETOOTH or android.permission.BLUETOOTH_ADMIN permissions. You need to have declared both" +
        " permissions.";

    public static boolean isBluetoothLeAvailable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
            context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
    
    /**
     * Checks if user has disabled Bluetooth.
     * @return {@code true} when Bluetooth is enabled, {@code false} when disabled or device does not have Bluetooth support
     */
    public static boolean isBluetoothEnabled(Context context) {
        // BluetoothManager is not available before Jelly Bean MR2
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Older platforms cannot use BLE scanning, so they are reported as having Bluetooth
            // disabled.
            return false;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth, which counts as disabled.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Checks if Location Service for Bluetooth Low Energy is enabled. Devices with Android versions older than Marshmallow always pass this check.
     *
     * @param context context
     * @return {@code true}  if Location Service for Bluetooth Low Energy is enabled or given Android version is lower than Marshmallow.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isLocationServiceForBluetoothLeEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            try {
                // Any mode other than off (device only, battery saving or high accuracy) is enough
                // for BLE scans.
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                // An unreadable setting is treated as location turned off.
                return false;
            }
        }
    }

    /**
     * Checks if user has granted at least one of the location permissions:
     * {@link Manifest.permission#ACCESS_COARSE_LOCATION} or {@link Manifest.permission#ACCESS_FINE_LOCATION}
     *
     * This should not be used to decide whether Location Services should be enabled or not, use {@link #isLocationServiceForBluetoothLeEnabled} instead.
     *
     * @param context context
     * @return {@code true} if one of the location permissions is granted, {@code false} otherwise
     */
    public static boolean hasAnyLocationPermission(Context context) {
        // Either permission is enough; fine location implies coarse.
        int hasFineLocationPermission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarseLocationPermission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        return hasFineLocationPermission == PackageManager.PERMISSION_GRANTED ||
            hasCoarseLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This method checks if your AndroidManifest.xml contains necessary service and permissions
     * and, on Android M and above, if Location Service is enabled and a location permission is acquired.
     * <p>
     * Method helps to avoid frequent API scanning mistakes - either forgetting to declare necessary permissions
     * or asking for runtime permissions and not enabling Location Service.
     * </p>
     *
     * @param context context
     * @return {@code true} if no errors were found in checks described above. Otherwise it returns {@code false} and appropriate errors to {@code Logcat}.
     */
    public static boolean checkAllPermissions(Context context) {
        // Manifest problems are checked first and log their own errors, so the checks below only
        // run for a correctly declared app.
        if (!hasBluetoothPermissions(context) || !hasServiceDeclaration(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (!isLocationServiceForBluetoothLeEnabled(context)) {
            L.e(LOCATION_SERVICE_REQUIRED_MSG);
            return false;
        } else if (isAppTargetingMarshmallowOrLater(context)) {
            if (hasAnyLocationPermission(context)) {
                return true;
            } else {
                L.e(TARGETING_M_OR_ABOVE_PERMISSION_MSG);
                return false;
            }
        } else if (!isForegroundApp(context) && !hasAnyLocationPermission(context)) {
            return false;
        } else {
            // Returns true while still logging a warning, because foreground scans work without
            // the permission for such apps.
            L.e(TARGETING_NOT_M_LOCATION_PERMISSION_MSG);
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowCoarseLocationRequestPermissionRationale(Activity activity) {
        // The rationale API is missing before Marshmallow, where no runtime dialog is shown
        // anyway.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        return activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean hasBluetoothPermissions(Context context) {
        int havePermission = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        int haveAdminPermission = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);

        if (havePermission != PackageManager.PERMISSION_GRANTED || haveAdminPermission != PackageManager.PERMISSION_GRANTED) {
            L.e(BLUETOOTH_PERMISSIONS_MSG);
            return false;
        } else {
            return true;
        }
    }

    private static boolean hasServiceDeclaration(Context context) {
        Intent intent = new Intent(context, BeaconService.class);
        // Zero matches means BeaconService is not declared in the manifest of this package.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        int serviceDeclarationsCount = resolveInfoList.size();

        if (serviceDeclarationsCount == 0) {
            L.e(SERVICE_MISSING_MSG);
            return false;
        } else {
            return true;
        }
    }

    private static boolean isAppTargetingMarshmallowOrLater(Context context) {
        return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
    }

    public static boolean isForegroundApp(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Only the top task is fetched; the app counts as foreground when its package owns
            // that task's top activity.
            List<ActivityManager.RunningTaskInfo> task = activityManager.getRunningTasks(1);
            return !task.isEmpty() && (context.getPackageName().equals(task.get(0).topActivity.getPackageName()));
        } catch (SecurityException securityException) {
            // the running tasks cannot be checked, so assume this is a foreground app
            return true;
        }
    }
}
