/*
 * Keeps a set of region decorators and turns packets and scan cycles into enter and exit
 * callbacks. processEnteredRegions matches one packet against each region, passes it to the
 * subclass and reports the regions whose markAsSeen returns true. processNewScanCycle asks each
 * region whether it just exited, given the current time and the exit expiration. Subclasses supply
 * the packet matching, the per-region packet handling and the callback calls. The SystemTime clock
 * and regionExitExpiration are shared by the enter, exit and inside checks.
 */
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class AbstractRegionMonitor<T extends RegionDecorator, E extends Packet> implements RegionMonitor<T, E> {

    private static final long DEFAULT_ON_EXIT_EXPIRATION = TimeUnit.SECONDS.toMillis(20);

    /**
     * Value in milliseconds handed to isInside and didJustExit; it is 20000 until
     * setRegionExitExpiration replaces it, which affects only later checks.
     */
    private long regionExitExpiration = DEFAULT_ON_EXIT_EXPIRATION;

    /**
     * A HashSet, so adding a decorator equal to one already held does nothing, and callbacks
     * across regions follow the set's iteration order, not insertion order.
     */
    private final Set<T> regionDecorators;
    private final SystemTime timer;

    public AbstractRegionMonitor(SystemTime timer) {
        this.timer = timer;
        this.regionDecorators = new HashSet<>();
    }

    @Override
    public void add(T region) {
        regionDecorators.add(region);
    }

    @Override
    public boolean isActive() {
        return !regionDecorators.isEmpty();
    }

    @Override
    public boolean removeByRegionId(String regionId) {
        Iterator<T> iterator = regionDecorators.iterator();
        // Stops at the first decorator with that identifier, so at most one is removed per call.
        while (iterator.hasNext()) {
            T monitoringRegion = iterator.next();
            if (regionId.equals(monitoringRegion.getRegionIdentifier())) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isInsideAnyRegion() {
        for (T region : regionDecorators) {
            // The clock is read again for each region checked.
            if (region.isInside(timer.getCurrentEpochTime(), regionExitExpiration)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void processNewScanCycle(List<E> singleScan, BeaconServiceMessenger messenger) {
        // Exits are gathered into a list before any exit callback runs.
        List<T> exitedRegions = findExitedRegions(timer.getCurrentEpochTime());
        for (T regionDecorator : exitedRegions) {
            invokeExitRegionCallbacks(regionDecorator, messenger);
        }
    }

    @Override
    public void processEnteredRegions(E packet, BeaconServiceMessenger messenger) {
        List<T> enteredRegions = findEnteredRegions(packet, timer.getCurrentEpochTime());
        for (T regionDecorator : enteredRegions) {
            invokeEnterRegionCallbacks(regionDecorator, messenger);
        }
    }

    @Override
    public void setRegionExitExpiration(long period) {
        this.regionExitExpiration = period;
    }

    /**
     * Matches found Beacons with regions and return list of those now entered.
     */
    private List<T> findEnteredRegions(E packet, long nowMillis) {
        List<T> enteredRegions = new ArrayList<>();

        for (T regionDecorator : regionDecorators) {
            if (isPacketInRegion(packet, regionDecorator)) {
                // Every matching region gets the packet, even one already entered; only a true
                // result from markAsSeen counts as a new entry.
                processFoundPacketsInRegion(regionDecorator, Collections.singleton(packet));
                if (regionDecorator.markAsSeen(nowMillis)) {
                    enteredRegions.add(regionDecorator);
                }
            }
        }

        return enteredRegions;
    }

    private List<T> findExitedRegions(long nowMillis) {
        List<T> exitedRegions = new ArrayList<>();

        for (T regionDecorator : regionDecorators) {
            if (regionDecorator.didJustExit(nowMillis, regionExitExpiration)) {
                exitedRegions.add(regionDecorator);
            }
        }

        return exitedRegions;
    }

    protected abstract boolean isPacketInRegion(E packet, T regionDecorator);

    protected abstract void processFoundPacketsInRegion(T regionDecorator, Set<E> packets);

    @Override
    public void clear() {
        regionDecorators.clear();
    }

    protected abstract void invokeEnterRegionCallbacks(T regionDecorator, BeaconServiceMessenger messenger);

    protected abstract void invokeExitRegionCallbacks(T regionDecorator, BeaconServiceMessenger messenger);

}
