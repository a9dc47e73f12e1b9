package com.estimote.coresdk.common.requirements;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.common.internal.utils.Preconditions;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks if the user has all required system configurations to detect beacons.
 * General way to let user take action, is a {@link SystemRequirementsChecker#check(Context, Callback)} call. This collects the missing requirements and passes them further to the given {@link Callback}.
 */
public class SystemRequirementsChecker {
    /**
     * Called by {@link SystemRequirementsChecker#check} to return which requirements are not fulfilled.
     */
    public interface Callback {
        /**
         * If the specified set is empty, system requirements are met, otherwise the set contains all not met requirements.
         *
         * @param requirements a set of missing {@link Requirement}s
         */
        void onRequirementsMissing(EnumSet<Requirement> requirements);
    }

    /**
     * Encapsulates all missed requirements. You can use this to let user be prompt to enable these.
     * Or fulfill them by pre-defined dialogs using {@link SystemRequirementsChecker#checkWithDefaultDialogs(Activity)}
     */
    public enum Requirement {
        /**
         * If specified in {@link Callback#onRequirementsMissing(EnumSet)} call, it means that user has not granted {@link Manifest.permission#ACCESS_COARSE_LOCATION} or {@link Manifest.permission#ACCESS_FINE_LOCATION} permissions.
         */
        LOCATION_PERMISSION,
        /**
         * If specified in {@link Callback#onRequirementsMissing(EnumSet)} call, it means that user has Location Service disabled for BLE beacons.
         */
        LOCATION_DISABLED,
        /**
         * If specified in {@link Callback#onRequirementsMissing(EnumSet)} call, it means that user has Bluetooth disabled on device.
         */
        BLUETOOTH_DISABLED,
    }

    /**
     * Checks whether necessary system requirements are met
     * (Bluetooth enabled, Location Service for BLE enabled)
     * and passes the set of missing requirements to the given callback.
     * When Android Marshmallow is detected on device, a missing location permission is reported as well.
     *
     * @param context  a context
     * @param callback a callback with list of missing requirements
     * @return <code>true</code> if all the requirements have been met, <code>false</code> otherwise.
     */
    public static boolean check(Context context, Callback callback) {
        // Fails fast on a null callback before any system state is read.
        Preconditions.checkNotNull(callback, "callback == null");
        Set<Requirement> requirements = new HashSet<Requirement>();
        if (!SystemRequirementsHelper.isBluetoothEnabled(context)) {
            requirements.add(Requirement.BLUETOOTH_DISABLED);
        }
        if (!SystemRequirementsHelper.isLocationServiceForBluetoothLeEnabled(context)) {
            requirements.add(Requirement.LOCATION_DISABLED);
        }
        // Runtime location permission exists only from Marshmallow on; on older devices it is
        // granted at install, so it is never reported there.
        if (!SystemRequirementsHelper.hasAnyLocationPermission(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requirements.add(Requirement.LOCATION_PERMISSION);
        }
        // EnumSet.copyOf throws on an empty collection, so the empty case needs noneOf; the
        // callback is always called, even when nothing is missing.
        callback.onRequirementsMissing(requirements.isEmpty()
            ? EnumSet.<Requirement>noneOf(Requirement.class)
            : EnumSet.copyOf(requirements));
        // The callback has already run by the time this returns, so a default callback may have
        // started its prompt activity.
        return requirements.isEmpty();
    }

    /**
     * Highly related to {@link SystemRequirementsChecker#check(Context, Callback)} but it also does not require {@link Callback} implementation.
     * Missing requirements are handled with the Bluetooth enable request and appropriate alert dialogs, which lead to the user intervention.
     *
     * @param activity the activity from which the prompts are started
     * @return <code>true</code> if all the requirements have been met, <code>false</code> otherwise.
     */
    public static boolean checkWithDefaultDialogs(Activity activity) {
        // The shared default callback is pointed at this activity before checking, so any prompt
        // starts from it.
        return check(activity, DefaultRequirementsCheckerCallback
            .get().setActivity(activity));
    }


}
