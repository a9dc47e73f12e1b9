/*
 * Recognizes beacon packets by passing each scan record to a chain of eight parsers, each with its
 * own per-device RSSI cache. Every parser reports through a callback. Plain packet types go
 * straight to notifyListener, while secure-UUID beacons, nearables and EID frames first pass
 * through a resolver and reach the listener only when that resolver calls back. The single
 * listener field is read at delivery time, so packets recognized while it is null are dropped.
 */
package com.estimote.coresdk.recognition.internal.module;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.internal.estimators.caches.CacheType;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCacheBuilder;
import com.estimote.coresdk.recognition.internal.parsers.AbstractParser;
import com.estimote.coresdk.recognition.internal.parsers.BeaconParser;
import com.estimote.coresdk.recognition.internal.parsers.ConfigurableDeviceParser;
import com.estimote.coresdk.recognition.internal.parsers.EddystoneEidParser;
import com.estimote.coresdk.recognition.internal.parsers.EddystoneParser;
import com.estimote.coresdk.recognition.internal.parsers.EstimoteLocationParser;
import com.estimote.coresdk.recognition.internal.parsers.EstimoteTelemetryParser;
import com.estimote.coresdk.recognition.internal.parsers.MirrorParser;
import com.estimote.coresdk.recognition.internal.parsers.NearableParser;
import com.estimote.coresdk.recognition.internal.parsers.ParsersChain;
import com.estimote.coresdk.recognition.internal.parsers.UnparsedScanRecord;
import com.estimote.coresdk.recognition.internal.resolvers.EidResolver;
import com.estimote.coresdk.recognition.internal.resolvers.NearableResolver;
import com.estimote.coresdk.recognition.internal.resolvers.SecureUuidResolver;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EddystoneEIDFrame;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.recognition.utils.EstimoteBeacons;

class RecognitionModuleImpl implements RecognitionModule {
    private static final boolean DBG = false;

    /**
     * One resolver of each kind is shared by every callback in the chain.
     */
    private final NearableResolver nearableResolver = new NearableResolver();
    private final SecureUuidResolver secureUuidResolver = new SecureUuidResolver();
    private final EidResolver eidResolver = new EidResolver();

    /**
     * The chain is built in a field initializer, and the callbacks read the resolver and listener
     * fields only when they fire, not during construction.
     */
    private final ParsersChain parsersChain = createParsersChain();

    /**
     * This is null until setListener is called, and notifyListener drops packets while it is null.
     */
    private Listener listener;

    // Switching single packet types is not supported; always reports no change.
    @Override
    public boolean turnOn(PacketType packetType) {
        return false;
    }

    @Override
    public boolean turnOff(PacketType packetType) {
        // Like turnOn, this toggles nothing and always returns false.
        return false;
    }

    @Override
    public boolean recognize(UnparsedScanRecord unparsedScanRecord) {
        // The return value comes from the chain. Recognized packets are delivered separately
        // through the parser callbacks, and resolved types are delivered only once their resolver
        // calls back.
        return parsersChain.process(unparsedScanRecord);
    }

    @Override
    public void setListener(Listener newListener) {
        // This replaces any previous listener, and passing null stops delivery.
        listener = newListener;
    }

    /**
     * This is the only route to the listener, and the null check also skips the debug log when no
     * listener is set.
     */
    private void notifyListener(Packet packet, long receivedTimestamp) {
        if (listener != null) {
            L.d(DBG, "Recognized packet: " + packet.getUniqueKey());
            listener.onRecognized(packet, receivedTimestamp);
        }
    }

    private ParsersChain createParsersChain() {
        // The 8 matches the number of parsers added below.
        ParsersChain chain = new ParsersChain(8);
        // Each parser gets its own SIMPLE_CACHE with the builder defaults (5000 ms reset,
        // predictive estimator), so per-device filter state is never shared across packet types.
        chain.addParser(new BeaconParser(new RssiCacheBuilder(CacheType.SIMPLE_CACHE).build(), new AbstractParser.Listener<Beacon>() {
            @Override
            public void onParsed(final Beacon packet, final long timestamp) {
                // Null results are ignored here and in every callback below.
                if (packet != null) {
                    // Secure-UUID beacons are reported only through the resolver callback, with
                    // the timestamp captured from onParsed rather than the time of resolution.
                    if (EstimoteBeacons.isSecureUUID(packet)) {
                        // it's a beacon observed through secure UUID
                        // let's try to resolve it
                        secureUuidResolver.tryToResolve(packet, new SecureUuidResolver.ResolveCallback() {
                            @Override
                            public void onResolved(Beacon resolvedBeacon) {
                                notifyListener(resolvedBeacon, timestamp);
                            }
                        });
                    } else {
                        // Other beacons go straight to the listener.
                        notifyListener(packet, timestamp);
                    }
                }
            }
        }));
        // Nearables use a 10000 ms reset, so a gap of up to 10 seconds keeps their filter state,
        // compared with 5 seconds for the other parsers.
        chain.addParser(new NearableParser(new RssiCacheBuilder(CacheType.SIMPLE_CACHE).resetThresholdMillis(10 * 1000).build(), new AbstractParser.Listener<Nearable>() {
            @Override
            public void onParsed(final Nearable packet, final long timestamp) {
                if (packet != null) {
                    // is nearable
                    nearableResolver.tryToResolve(packet, new NearableResolver.ResolveCallback() {
                        @Override
                        public void onResolved(Nearable nearable) {
                            notifyListener(nearable, timestamp);
                        }
                    });
                }
            }
        }));
        chain.addParser(new EddystoneParser(new RssiCacheBuilder(CacheType.SIMPLE_CACHE).build(), new AbstractParser.Listener<Eddystone>() {
            @Override
            public void onParsed(Eddystone packet, final long timestamp) {
                if (packet != null) {
                    notifyListener(packet, timestamp);
                }
            }
        }));
        chain.addParser(new EddystoneEidParser(new RssiCacheBuilder(CacheType.SIMPLE_CACHE).build(), new AbstractParser.Listener<EddystoneEIDFrame>() {
            @Override
            public void onParsed(final EddystoneEIDFrame packet, final long timestamp) {
                if (packet != null) {
                    // The listener receives the resolved Eddystone rather than the EID frame,
                    // together with the frame's parse timestamp.
                    eidResolver.tryToResolve(packet, new EidResolver.ResolveCallback() {
                        @Override
                        public void onResolved(Eddystone resolvedEddystone) {
                            notifyListener(resolvedEddystone, timestamp);
                        }
                    });
                }
            }
        }));
        // Telemetry, location, mirror and configurable-device packets all follow the direct path,
        // like plain Eddystone packets.
        chain.addParser(new EstimoteTelemetryParser(new RssiCacheBuilder(CacheType.SIMPLE_CACHE).build(), new AbstractParser.Listener<EstimoteTelemetry>() {
            @Override
            public void onParsed(EstimoteTelemetry packet, final long timestamp) {
                if (packet != null) {
                    notifyListener(packet, timestamp);
                }
            }
        }));
        chain.addParser(new EstimoteLocationParser(new RssiCacheBuilder(CacheType.SIMPLE_CACHE).build(), new AbstractParser.Listener<EstimoteLocation>() {
            @Override
            public void onParsed(EstimoteLocation packet, final long timestamp) {
                if (packet != null) {
                    notifyListener(packet, timestamp);
                }
            }
        }));

        chain.addParser(new MirrorParser(new RssiCacheBuilder(CacheType.SIMPLE_CACHE).build(), new AbstractParser.Listener<Mirror>() {
            @Override
            public void onParsed(Mirror packet, long timestamp) {
                if (packet != null) {
                    notifyListener(packet, timestamp);
                }
            }
        }));

        chain.addParser(new ConfigurableDeviceParser(new RssiCacheBuilder(CacheType.SIMPLE_CACHE).build(), new AbstractParser.Listener<ConfigurableDevice>() {
            @Override
            public void onParsed(ConfigurableDevice packet, long timestamp) {
                if (packet != null) {
                    notifyListener(packet, timestamp);
                }
            }
        }));

        return chain;
    }
}
