/*
 * Turns the scanner's packets into monitoring, ranging and observer callbacks. onFound records
 * each packet in the tracker and at once runs region-entry checks for beacon and mirror packets.
 * onScanCycleCompleted closes the cycle, hands the resulting SingleScan to the observer chain,
 * then passes its iBeacon and mirror lists to the rangers and monitors. The set and remove methods
 * keep each handler and the FilterManager in step. All results leave through the one messenger
 * that every handler receives.
 */
package com.estimote.coresdk.observation.internal.module;

import android.bluetooth.le.ScanFilter;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.observation.internal.analytics.AnalyticsManager;
import com.estimote.coresdk.observation.internal.observer.PacketObserverChain;
import com.estimote.coresdk.observation.internal.observer.PacketObserverChainImpl;
import com.estimote.coresdk.observation.internal.observer.PacketObserverFactory;
import com.estimote.coresdk.observation.internal.tracking.PacketTrackerImpl;
import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.observation.region.RegionMonitor;
import com.estimote.coresdk.observation.region.RegionRanger;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.beacon.BeaconRegionDecorator;
import com.estimote.coresdk.observation.region.beacon.BeaconRegionMonitor;
import com.estimote.coresdk.observation.region.beacon.BeaconRegionRanger;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegionDecorator;
import com.estimote.coresdk.observation.region.mirror.MirrorRegionMonitor;
import com.estimote.coresdk.observation.region.mirror.MirrorRegionRanger;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.scanning.bluetooth.filters.FilterFactoryImpl;
import com.estimote.coresdk.scanning.bluetooth.filters.FilterManager;
import com.estimote.coresdk.scanning.bluetooth.filters.FilterManagerImpl;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.List;

/**
 * Module responsible for handling gathered packets from Bluetooth scanner.
 * Handles Beacon Monitoring, Beacon Ranging and observes other packets.
 */
class ObservationModuleImpl implements ObservationModule {

    /**
     * Passed to every observer, ranger and monitor call; the module itself never invokes it.
     */
    private final BeaconServiceMessenger messenger;
    /**
     * One clock shared by both beacon and mirror monitors and used to stamp the end of each scan
     * cycle.
     */
    private final SystemTime timer;

    /**
     * Receives every found packet and, at each cycle end, yields the SingleScan that the
     * observers, rangers and monitors read.
     */
    private final PacketTrackerImpl packetTracker;
    private final PacketObserverChain packetObserverChain;
    /**
     * Monitors store regions wrapped in decorators, while the rangers below store the caller's
     * regions as given.
     */
    private final RegionMonitor<BeaconRegionDecorator, Beacon> beaconMonitor;
    private final RegionMonitor<MirrorRegionDecorator, Mirror> mirrorMonitor;
    private final RegionRanger<BeaconRegion, Beacon> beaconRanger;
    private final RegionRanger<MirrorRegion, Mirror> mirrorRanger;

    private final FilterManager filterManager;

    /**
     * Only the analytics manager, messenger and clock come from outside; every other collaborator
     * is created here, and the mirror monitor and ranger get no analytics manager.
     */
    ObservationModuleImpl(final AnalyticsManager analyticsManager, final BeaconServiceMessenger messenger, final SystemTime systemTime) {
        this.messenger = messenger;
        this.timer = systemTime;

        this.packetTracker = new PacketTrackerImpl();
        this.packetObserverChain = new PacketObserverChainImpl(new PacketObserverFactory(), analyticsManager);
        this.beaconMonitor = new BeaconRegionMonitor(timer, analyticsManager);
        this.mirrorMonitor = new MirrorRegionMonitor(timer);
        this.beaconRanger = new BeaconRegionRanger(analyticsManager);
        this.mirrorRanger = new MirrorRegionRanger();
        this.filterManager = new FilterManagerImpl(new FilterFactoryImpl());
    }

    @Override
    public void onFound(final Packet packet, long timestamp) {
        // Every packet is tracked, whatever its type, so it can appear in the SingleScan built at
        // the next cycle end.
        packetTracker.found(packet, timestamp);

        // Only beacon and mirror packets get per-packet entry checks; other types are handled
        // solely when the cycle completes.
        if (packet instanceof Beacon) {
            beaconMonitor.processEnteredRegions((Beacon)packet, messenger);
        } else if (packet instanceof Mirror) {
            mirrorMonitor.processEnteredRegions((Mirror)packet, messenger);
        }
    }

    @Override
    public void onScanCycleCompleted() {
        // The cycle is closed with the current elapsed realtime from the shared clock, and the
        // returned scan feeds every step below.
        final SingleScan singleScan = packetTracker.newCycle(timer.getElapsedRealtime());

        // Observers are called before the rangers and monitors for the same scan.
        packetObserverChain.process(singleScan, messenger);

        // Only packets typed IBEACON feed beacon ranging and monitoring, and the ranger is given
        // each cycle before the monitor.
        final List<Beacon> beacons = singleScan.<Beacon>getBeaconsOfType(PacketType.IBEACON);
        beaconRanger.processNewScanCycle(beacons, messenger);
        beaconMonitor.processNewScanCycle(beacons, messenger);

        final List<Mirror> mirrors = singleScan.<Mirror>getBeaconsOfType(PacketType.MIRROR);
        mirrorRanger.processNewScanCycle(mirrors, messenger);
        mirrorMonitor.processNewScanCycle(mirrors, messenger);
    }

    @Override
    public boolean isActive() {
        return isMonitoring() || isRanging() || isObserving();
    }

    @Override
    public void setRegionExitExpiration(long expiration) {
        // One value drives both monitors' exit timeouts and the tracker's expiration for IBEACON
        // and MIRROR packets; delays for other packet types are left unchanged.
        beaconMonitor.setRegionExitExpiration(expiration);
        mirrorMonitor.setRegionExitExpiration(expiration);
        packetTracker.setExpirationDelay(PacketType.IBEACON, expiration);
        packetTracker.setExpirationDelay(PacketType.MIRROR, expiration);
    }

// PACKET OBSERVER

    @Override
    public boolean isObserving() {
        return packetObserverChain.isObserving();
    }

    @Override
    public void setObserving(final PacketType packetType) {
        // Registers both an observer and a filter for the type, so removeObserving undoes both.
        packetObserverChain.add(packetType);
        filterManager.addFilter(packetType);
    }

    @Override
    public void removeObserving(final PacketType packetType) {
        packetObserverChain.remove(packetType);
        filterManager.removeFilter(packetType);
    }

// MONITORING

    @Override
    public boolean isMonitoring() {
        return beaconMonitor.isActive() || mirrorMonitor.isActive();
    }

    @Override
    public void setMonitoring(final BeaconRegion beaconRegion) {
        beaconMonitor.add(new BeaconRegionDecorator(beaconRegion));
        // The filter is built from the caller's region, not from the decorator handed to the
        // monitor.
        filterManager.addFilter(beaconRegion);
    }

    @Override
    public void setMonitoring(final MirrorRegion mirrorRegion) {
        mirrorMonitor.add(new MirrorRegionDecorator(mirrorRegion));
        filterManager.addFilter(mirrorRegion);
    }

    @Override
    public void removeMonitoring(final String regionIdentifier) {
        // Removed from both monitors because the identifier may name a region of either kind.
        beaconMonitor.removeByRegionId(regionIdentifier);
        mirrorMonitor.removeByRegionId(regionIdentifier);

        // Ranging and monitoring share the filters by region id: a filter is dropped only once no
        // region is monitored or ranged at all.
        if (!isMonitoring() && !isRanging()) {
            filterManager.removeFilter(regionIdentifier);
        }
    }

    @Override
    public boolean isInsideAnyRegion() {
        return beaconMonitor.isInsideAnyRegion() || mirrorMonitor.isInsideAnyRegion();
    }

// RANGING

    @Override
    public boolean isRanging() {
        return beaconRanger.isActive() || mirrorRanger.isActive();
    }

    @Override
    public void setRanging(final BeaconRegion beaconRegion) {
        beaconRanger.add(beaconRegion);
        // A region that is both monitored and ranged is passed to addFilter twice, once from each
        // set method.
        filterManager.addFilter(beaconRegion);
    }

    @Override
    public void setRanging(final MirrorRegion mirrorRegion) {
        mirrorRanger.add(mirrorRegion);
        filterManager.addFilter(mirrorRegion);
    }

    @Override
    public void removeRanging(final String regionIdentifier) {
        // Removed from both rangers, since the identifier may belong to a beacon or a mirror
        // region.
        beaconRanger.removeByRegionId(regionIdentifier);
        mirrorRanger.removeByRegionId(regionIdentifier);

        // As with monitoring, the filter stays while any region is ranged or monitored.
        if (!isRanging() && !isMonitoring()) {
            filterManager.removeFilter(regionIdentifier);
        }
    }

// FILTERS

    @Override
    public List<ScanFilter> getHardwareFilters() {
        // Built by the filter manager on each call from the filters registered at that moment.
        return filterManager.createScanFiltersList();
    }

// DESTROY

    @Override
    public void stopAll() {
        // Clears every observer, monitor and ranger but leaves the filter manager and packet
        // tracker untouched, so getHardwareFilters still returns the filters added earlier.
        packetObserverChain.clear();
        beaconMonitor.clear();
        mirrorMonitor.clear();
        beaconRanger.clear();
        mirrorRanger.clear();
    }

    @Override
    public void destroy() {

    }
}
