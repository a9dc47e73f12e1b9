/*
 * Represents one region beacon, Bluetooth or Wi-Fi, as an immutable value with sixteen fields, and
 * converts it to and from JSON and an XML feed. Instances come from the Builder, from a short
 * constructor for a locally detected beacon that fills defaults and derives the type, from a full
 * constructor that takes every field as text, and from the static parsers. fromJson and the XML
 * parse both feed the full constructor. Equality and hashing use only regionId and publicKey, so
 * beacons that differ in any other field still match in a set or map.
 */
package com.evvonia.messangi.android.sdk.entities;

import android.util.Xml;

import com.evvonia.messangi.android.sdk.commons.MessangiLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessangiBeacon {

    private final String regionId;
    private final String name;
    private final String type;
    private final String eventType;
    private final String msgTitle;
    private final String msgContent;
    private final String appName;
    private final String timezone;
    /**
     * Free-form text; the short constructor fills it with the Date.toString() of the creation
     * time.
     */
    private final String update;
    private final boolean activated;
    /**
     * Together with regionId, this is the identity used by equals and hashCode; the XML parser
     * fills it from the clientId tag.
     */
    private final String publicKey;
    private final String uuid;
    private final String major;
    private final String minor;
    private final String manufacturer;
    private final String distanceString;

    /**
     * String constants, not an enum. BLUETOOTH_BEACON and WIFI_BEACON are values of the type
     * field. The three WIFI_BEACON_* constants are manufacturer values that mark a beacon as Wi-Fi
     * in the short constructor.
     */
    public static class TYPE {

        public final static String BLUETOOTH_BEACON = "BEACON";
        public final static String WIFI_BEACON = "WIFI_BEACON";

        public final static String WIFI_BEACON_SSID = "WIFI_BEACON_SSID";
        public final static String WIFI_BEACON_MAC = "WIFI_BEACON_MAC";
        public final static String WIFI_BEACON_IP = "WIFI_BEACON_IP";

    }

    /**
     * Copies the builder's values with no checks; set regionId and publicKey before build(),
     * because equals and hashCode dereference both.
     */
    private MessangiBeacon(Builder builder) {
        regionId = builder.regionId;
        name = builder.name;
        type = builder.type;
        eventType = builder.eventType;
        msgTitle = builder.msgTitle;
        msgContent = builder.msgContent;
        appName = builder.appName;
        timezone = builder.timezone;
        update = builder.update;
        activated = builder.activated;
        publicKey = builder.publicKey;
        uuid = builder.uuid;
        major = builder.major;
        minor = builder.minor;
        manufacturer = builder.manufacturer;
        distanceString = builder.distanceString;
    }

    /**
     * Used for a beacon seen on the device. The type becomes WIFI_BEACON when manufacturer is one
     * of the three WIFI_BEACON_* markers and BLUETOOTH_BEACON otherwise, including when
     * manufacturer is null. For example, "WIFI_BEACON_MAC" gives "WIFI_BEACON". The message fields
     * start empty and activated is always true.
     */
    public MessangiBeacon(String regionId, String uuid, String major, String minor, String manufacturer, String distanceString,
                          String eventType, String name, String publicKey) {
        List<String> wifiTypes = new ArrayList<>();
        wifiTypes.add(TYPE.WIFI_BEACON_SSID);
        wifiTypes.add(TYPE.WIFI_BEACON_MAC);
        wifiTypes.add(TYPE.WIFI_BEACON_IP);

        this.regionId = regionId;
        this.name = name;
        this.type = (wifiTypes.contains(manufacturer) ? TYPE.WIFI_BEACON : TYPE.BLUETOOTH_BEACON);
        this.eventType = eventType;
        this.msgTitle = "";
        this.msgContent = "";
        this.appName = "";
        // Stores the zone's display name in the default locale, not its ID, so the text depends on
        // the device settings.
        this.timezone = Calendar.getInstance().getTimeZone().getDisplayName();
        this.update = Calendar.getInstance().getTime().toString();
        this.publicKey = publicKey;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.manufacturer = manufacturer;
        this.distanceString = distanceString;
        this.activated = true;
    }

    /**
     * activated arrives as text and goes through Boolean.parseBoolean, so only "true" in any
     * letter case gives true, and null, "" or "1" give false. publicKey is the last argument,
     * after distanceString; keep that order when adding fields.
     */
    public MessangiBeacon(final String regionId, final String name, final String type, final String eventType, final String msgTitle, final String msgContent, final String appName, final String timezone, final String update, final String activated, final String uuid, final String major, final String minor, final String manufacturer, final String distanceString, final String publicKey) {
        this.regionId = regionId;
        this.name = name;
        this.type = type;
        this.eventType = eventType;
        this.msgTitle = msgTitle;
        this.msgContent = msgContent;
        this.appName = appName;
        this.timezone = timezone;
        this.update = update;
        this.publicKey = publicKey;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.manufacturer = manufacturer;
        this.distanceString = distanceString;
        this.activated = Boolean.parseBoolean(activated);
    }

    /**
     * getString throws JSONException when regionId, eventType, publicKey, uuid, major or minor is
     * missing. The other string keys fall back to "" through optString, and activated falls back
     * to false.
     */
    public static MessangiBeacon fromJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        String regionId = jsonObject.getString("regionId");
        String name = jsonObject.optString("name");
        String type = jsonObject.optString("type");
        String eventType = jsonObject.getString("eventType");
        String msgTitle = jsonObject.optString("msgTitle");
        String msgContent = jsonObject.optString("msgContent");
        String appName = jsonObject.optString("appName");
        String timezone = jsonObject.optString("timezone");
        String update = jsonObject.optString("update");
        // The JSON boolean is turned back into "true" or "false" text so it can pass through the
        // full constructor's parseBoolean.
        String activated = (jsonObject.optBoolean("activated")?"true":"false");
        String publicKey = jsonObject.getString("publicKey");
        String uuid = jsonObject.getString("uuid");
        String major = jsonObject.getString("major");
        String minor = jsonObject.getString("minor");
        String manufacturer = jsonObject.optString("manufacturer");
        String distanceString = jsonObject.optString("distanceString");
        return new MessangiBeacon(regionId, name, type, eventType, msgTitle, msgContent, appName, timezone, update, activated, uuid, major, minor, manufacturer, distanceString, publicKey);
    }

    /**
     * Only regionId and publicKey decide equality. This beacon's two values are dereferenced and
     * must be non-null; a null on the other beacon simply compares unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof MessangiBeacon)) return false;

        final MessangiBeacon messangiBeacon = (MessangiBeacon) o;

        if (!getRegionId().equals(messangiBeacon.getRegionId())) return false;
        return getPublicKey().equals(messangiBeacon.getPublicKey());
    }

    /**
     * Mixes the same two fields as equals with the usual multiplier of 31, so equal beacons get
     * equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = getRegionId().hashCode();
        result = 31 * result + getPublicKey().hashCode();
        return result;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies all sixteen fields, so a caller can change a few of them through the setters and
     * build a modified beacon while the original stays as it is.
     */
    public static Builder newBuilder(final MessangiBeacon copy) {
        final Builder builder = new Builder();
        builder.regionId = copy.getRegionId();
        builder.name = copy.getName();
        builder.type = copy.getType();
        builder.eventType = copy.getEventType();
        builder.msgTitle = copy.getMsgTitle();
        builder.msgContent = copy.getMsgContent();
        builder.appName = copy.getAppName();
        builder.timezone = copy.getTimezone();
        builder.update = copy.getUpdate();
        builder.activated = copy.isActivated();
        builder.publicKey = copy.getPublicKey();
        builder.uuid = copy.getUuid();
        builder.major = copy.getMajor();
        builder.minor = copy.getMinor();
        builder.manufacturer = copy.getManufacturer();
        builder.distanceString = copy.getDistanceString();
        return builder;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getEventType() {
        return eventType;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public String getAppName() {
        return appName;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getUpdate() {
        return update;
    }

    public boolean isActivated() {
        return activated;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getDistanceString() {
        return distanceString;
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Writes the same keys as toJSON but returns the JSONObject; on a JSONException it logs the
     * error and returns null, whereas toJSON returns "{}".
     */
    public JSONObject serialize() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("regionId", regionId);
            jsonObject.put("name", name);
            jsonObject.put("type", type);
            jsonObject.put("eventType", eventType);
            jsonObject.put("msgTitle", msgTitle);
            jsonObject.put("msgContent", msgContent);
            jsonObject.put("appName", appName);
            jsonObject.put("timezone", timezone);
            jsonObject.put("update", update);
            // Written as a JSON boolean, which is the form fromJson reads back with optBoolean.
            jsonObject.put("activated", activated);
            jsonObject.put("publicKey", publicKey);
            jsonObject.put("uuid", uuid);
            jsonObject.put("major", major);
            jsonObject.put("minor", minor);
            jsonObject.put("manufacturer", manufacturer);
            jsonObject.put("distanceString", distanceString);
            return jsonObject;
        } catch (JSONException e) {
            MessangiLog.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Gives the same content as serialize as a string, and "{}" when building the object fails.
     */
    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("regionId", regionId);
            jsonObject.put("name", name);
            jsonObject.put("type", type);
            jsonObject.put("eventType", eventType);
            jsonObject.put("msgTitle", msgTitle);
            jsonObject.put("msgContent", msgContent);
            jsonObject.put("appName", appName);
            jsonObject.put("timezone", timezone);
            jsonObject.put("update", update);
            jsonObject.put("activated", activated);
            jsonObject.put("publicKey", publicKey);
            jsonObject.put("uuid", uuid);
            jsonObject.put("major", major);
            jsonObject.put("minor", minor);
            jsonObject.put("manufacturer", manufacturer);
            jsonObject.put("distanceString", distanceString);
            return jsonObject.toString();
        } catch (JSONException e) {
            MessangiLog.error(e.getMessage(), e);
        }
        return "{}";
    }

    /**
     * Joins nine of the fields with ':' in a fixed order; for example, regionId "r1", uuid "u1",
     * major "1", minor "2", manufacturer "m", distanceString "d", eventType "e", name "n" and
     * publicKey "k" give "r1:u1:1:2:m:d:e:n:k". Null fields appear as "null".
     */
    @Override
    public String toString() {
        String message = regionId;
        message += ":" + uuid;
        message += ":" + major;
        message += ":" + minor;
        message += ":" + manufacturer;
        message += ":" + distanceString;
        message += ":" + eventType;
        message += ":" + name;
        message += ":" + publicKey;
        return message;
    }

    /**
     * Mutable counterpart of the beacon, and every setter returns the same builder for chaining.
     * Unset strings stay null and activated defaults to false, unlike the short constructor, which
     * always sets true.
     */
    public static final class Builder {
        private String regionId;
        private String name;
        private String type;
        private String eventType;
        private String msgTitle;
        private String msgContent;
        private String appName;
        private String timezone;
        private String update;
        private boolean activated;
        private String publicKey;
        private String uuid;
        private String major;
        private String minor;
        private String manufacturer;
        private String distanceString;

        private Builder() {
        }

        public Builder setRegionId(final String regionId) {
            this.regionId = regionId;
            return this;
        }

        public Builder setName(final String name) {
            this.name = name;
            return this;
        }

        public Builder setType(final String type) {
            this.type = type;
            return this;
        }

        public Builder setEventType(final String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setMsgTitle(final String msgTitle) {
            this.msgTitle = msgTitle;
            return this;
        }

        public Builder setMsgContent(final String msgContent) {
            this.msgContent = msgContent;
            return this;
        }

        public Builder setAppName(final String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setTimezone(final String timezone) {
            this.timezone = timezone;
            return this;
        }

        public Builder setUpdate(final String update) {
            this.update = update;
            return this;
        }

        public Builder setActivated(final boolean activated) {
            this.activated = activated;
            return this;
        }

        public Builder setPublicKey(final String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public Builder setUuid(final String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setMajor(final String major) {
            this.major = major;
            return this;
        }

        public Builder setMinor(final String minor) {
            this.minor = minor;
            return this;
        }

        public Builder setManufacturer(final String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public Builder setDistanceString(final String distanceString) {
            this.distanceString = distanceString;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new beacon from the builder's current
         * values.
         */
        public MessangiBeacon build() {
            return new MessangiBeacon(this);
        }
    }

    // We don't use namespaces
    private static final String ns = null;

    /**
     * Returns a raw List whose entries are MessangiBeacon objects. Namespace processing is off, so
     * tags are matched by their plain names. nextTag moves to the root element, which readFeed
     * requires to be BeaconRegions; any other root throws XmlPullParserException.
     */
    public static List parse(String in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(in));
        parser.nextTag();
        return readFeed(parser);
    }

    /**
     * Loops until the end tag that closes the root. Each beacon child becomes one entry, any other
     * child element is skipped together with its subtree, and text between elements is passed
     * over. For example, a root holding a beacon, an empty meta element and another beacon yields
     * two entries.
     */
    private static List readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<MessangiBeacon> entries = new ArrayList<MessangiBeacon>();

        parser.require(XmlPullParser.START_TAG, ns, "BeaconRegions");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the beacon tag
            if (name.equals("beacon")) {
                entries.add(parse(parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    /**
     * Must be called with the parser on a beacon start tag, and leaves it on the matching end tag,
     * which lets readFeed go on with the next sibling. Each known child tag fills one variable and
     * unknown children are skipped whole. A field whose tag is absent stays null, and a repeated
     * tag keeps its last value.
     */
    public static MessangiBeacon parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "beacon");
        String regionId = null;
        String name = null;
        String type = null;
        String eventType = null;
        String msgTitle = null;
        String msgContent = null;
        String appName = null;
        String timezone = null;
        String update = null;
        String activated = null;
        String publicKey = null; //read from the clientId tag
        String uuid = null;
        String major = null;
        String minor = null;
        String manufacturer = null;
        String distanceString = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            switch (tagName) {
                case "regionId":
                    regionId = read(parser, tagName);
                    break;
                case "name":
                    name = read(parser, tagName);
                    break;
                case "type":
                    type = read(parser, tagName);
                    break;
                case "eventType":
                    eventType = read(parser, tagName);
                    break;
                case "msgTitle":
                    msgTitle = read(parser, tagName);
                    break;
                case "msgContent":
                    msgContent = read(parser, tagName);
                    break;
                case "appName":
                    appName = read(parser, tagName);
                    break;
                case "timezone":
                    timezone = read(parser, tagName);
                    break;
                case "update":
                    update = read(parser, tagName);
                    break;
                case "activated":
                    activated = read(parser, tagName);
                    break;
                // The feed's clientId becomes publicKey, one of the two fields equals relies on.
                case "clientId":
                    publicKey = read(parser, tagName);
                    break;
                case "uuid":
                    uuid = read(parser, tagName);
                    break;
                case "major":
                    major = read(parser, tagName);
                    break;
                case "minor":
                    minor = read(parser, tagName);
                    break;
                case "manufacturer":
                    manufacturer = read(parser, tagName);
                    break;
                case "distanceString":
                    distanceString = read(parser, tagName);
                    break;
                // Skipping the whole subtree keeps nested elements of an unknown tag from being
                // read as beacon fields.
                default:
                    skip(parser);
                    break;
            }
        }
        // A missing activated tag leaves null here, which the constructor reads as false.
        return new MessangiBeacon(regionId, name, type, eventType, msgTitle, msgContent, appName, timezone, update, activated, uuid, major, minor, manufacturer, distanceString, publicKey);
    }

    // Reads the text content of the given tag.
    private static String read(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        // Leaves the parser on the closing tag. An empty element yields "". An element that holds
        // a child element instead of plain text makes the second require throw.
        parser.require(XmlPullParser.START_TAG, ns, name);
        String tagContent = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, name);
        return tagContent;
    }

    // Extracts the text value of the current tag, or "" when it has none.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // If the next event is not TEXT, the element was empty and the parser already sits on its
        // end tag. After TEXT, nextTag moves on to that end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and everything inside it, leaving the parser on its matching
     * end tag; it throws IllegalStateException unless called on a start tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open elements. Starting at an element a that holds one empty child b, depth
        // goes 1→2 at b's start, 2→1 at b's end, and reaches 0 at a's end, which stops the loop.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

}
