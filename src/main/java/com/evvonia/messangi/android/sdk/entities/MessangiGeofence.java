/*
 * Models a circular geofence region and converts it between JSON text or objects, an XML feed and
 * a Play services Geofence used for registration. Four constructors fill the same fields. The
 * string-based ones parse the coordinates and map the eventType text to a transition bit mask; the
 * numeric ones do the reverse and derive eventType from the mask. The XML path runs parse(String)
 * into readFeed, which calls parse(XmlPullParser) for each geoFence element; that method walks
 * child tags with read, readText and skip. Location and identity fields are fixed at construction,
 * while expiration, transition mask and entry/exit timestamps can be changed through setters.
 */
package com.evvonia.messangi.android.sdk.entities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.location.Geofence;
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

public class MessangiGeofence {

    private final static String TAG = "MessangiGeofence";
    /**
     * These eventType strings are what the constructors compare against when choosing the Play
     * services transition mask, and what the numeric constructors write back.
     */
    public static final String geoEnterTrigger = "ENTER";
    public static final String geoExitTrigger = "EXIT";
    public static final String geoBothTrigger = "ENTER-EXIT";

    private final String regionId;
    private final String name;
    private final String type;
    private final String eventType;
    private final String msgTitle;
    private final String msgContent;
    private final String appName;
    private final String timezone;
    private final String update;
    private final boolean activated;
    private final String publicKey;
    private final String geoFenceId;
    private final double latitude;
    private final double longitude;
    private final float radius;

    /**
     * Only the two numeric constructors and the setter assign this; the string-based constructors
     * leave it at 0.
     */
    private long expirationDuration;
    /**
     * Bit mask of Geofence transition constants: ENTER is 1, EXIT is 2, and both together is 3.
     */
    private int transitionType;
    private long creationTime;
    /**
     * Holds -1 until a caller records a time through the setter or the restoring constructor.
     */
    private long lastEnterTime;
    private long lastExitTime;

    /**
     * Full server-record constructor. The latitude, longitude and radius parsers throw
     * NumberFormatException on text that is not a number, and the switch throws
     * NullPointerException if eventType is null. activated becomes true only for "true" in any
     * letter case.
     */
    public MessangiGeofence(String regionId, String name, String type, String eventType, String msgTitle, String msgContent, String appName, String timezone, String update,
                            String activated, String geoFenceId, String latitude, String longitude, String radius, String publicKey) {
        this.regionId = regionId;
        this.name = name;
        this.type = type;
        this.eventType = eventType;
        this.msgTitle = msgTitle;
        this.msgContent = msgContent;
        this.appName = appName;
        this.timezone = timezone;
        this.update = update;
        this.activated = Boolean.parseBoolean(activated);
        this.publicKey = publicKey;
        this.geoFenceId = geoFenceId;
        this.latitude = Double.parseDouble(latitude);
        this.longitude = Double.parseDouble(longitude);
        this.radius = Float.parseFloat(radius);
        // "ENTER" gives 1 and "EXIT" gives 2. Any other text, including "ENTER-EXIT" or an unknown
        // value, falls to the default and gives the combined mask 3.
        switch (eventType) {
            case MessangiGeofence.geoEnterTrigger:
                this.transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
            case MessangiGeofence.geoExitTrigger:
                this.transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
            default:
                this.transitionType = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
        }
        // The creation time is the current wall clock in milliseconds, so rebuilding the same
        // region from JSON or XML gives it a new creation time.
        this.creationTime = Calendar.getInstance().getTimeInMillis();
        this.lastEnterTime = -1;
        this.lastExitTime = -1;
    }

    /**
     * Reduced constructor used when only location fields are known. The id serves as both regionId
     * and geoFenceId, and the message fields are empty strings. timezone and update are filled
     * from the device's default zone and the current time.
     */
    public MessangiGeofence(String id, String latitude, String longitude, String radius, String eventType, String name, String publicKey) {
        this.regionId = id;
        this.name = name;
        this.type = "GEOFENCE";
        this.eventType = eventType;
        this.msgTitle = "";
        this.msgContent = "";
        this.appName = "";
        this.timezone = Calendar.getInstance().getTimeZone().getDisplayName();
        this.update = Calendar.getInstance().getTime().toString();
        this.activated = true;
        this.publicKey = publicKey;
        this.geoFenceId = id;
        this.latitude = Double.parseDouble(latitude);
        this.longitude = Double.parseDouble(longitude);
        this.radius = Float.parseFloat(radius);
        switch (eventType) {
            case MessangiGeofence.geoEnterTrigger:
                this.transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
            case MessangiGeofence.geoExitTrigger:
                this.transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
            default:
                this.transitionType = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
        }
        this.creationTime = Calendar.getInstance().getTimeInMillis();
        this.lastEnterTime = -1;
        this.lastExitTime = -1;
    }

    /**
     * Builds from numeric values and a transition mask. eventType is derived from the mask, so a
     * mask outside 1 and 2 (for example 3, or 4 for dwell) is stored as "ENTER-EXIT".
     */
    public MessangiGeofence(String id, double latitude, double longitude, float radius, String name, long expirationDuration, int transitionType, String publicKey) {
        this.regionId = id;
        this.name = name;
        this.type = "GEOFENCE";
        this.msgTitle = "";
        this.msgContent = "";
        this.appName = "";
        this.timezone = "";
        this.update = "";
        this.activated = true;
        this.publicKey = publicKey;
        this.geoFenceId = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionType = transitionType;
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                this.eventType = MessangiGeofence.geoEnterTrigger;
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                this.eventType = MessangiGeofence.geoExitTrigger;
                break;
            default:
                this.eventType = MessangiGeofence.geoBothTrigger;
                break;
        }
        this.creationTime = Calendar.getInstance().getTimeInMillis();
        this.lastEnterTime = -1;
        this.lastExitTime = -1;
    }

    /**
     * Restoring constructor: it keeps the given creation, entry and exit times instead of
     * resetting them, so state saved elsewhere survives a rebuild.
     */
    public MessangiGeofence(String id, double latitude, double longitude, float radius, String name, long expirationDuration, int transitionType, long creationTime, long lastEnterTime, long lastExitTime, String publicKey) {
        this.regionId = id;
        this.name = name;
        this.type = "GEOFENCE";
        this.msgTitle = "";
        this.msgContent = "";
        this.appName = "";
        this.timezone = "";
        this.update = "";
        this.activated = true;
        this.publicKey = publicKey;
        this.geoFenceId = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionType = transitionType;
        this.creationTime = creationTime;
        this.lastEnterTime = lastEnterTime;
        this.lastExitTime = lastExitTime;
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                this.eventType = MessangiGeofence.geoEnterTrigger;
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                this.eventType = MessangiGeofence.geoExitTrigger;
                break;
            default:
                this.eventType = MessangiGeofence.geoBothTrigger;
                break;
        }
    }

    /**
     * Identity depends only on regionId, so two instances with the same id but different
     * coordinates are equal, and a set keeps just one of them. regionId must be non-null for
     * equals and hashCode to work.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessangiGeofence)) return false;

        MessangiGeofence that = (MessangiGeofence) o;

        return getRegionId().equals(that.getRegionId());
    }

    @Override
    public int hashCode() {
        return getRegionId().hashCode();
    }

    /**
     * Returns the same value as getRegionId.
     */
    public String getId() {
        return regionId;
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

    public boolean getActivated() {
        return activated;
    }

    public String getGeoFenceId() {
        return geoFenceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public void setExpirationDuration(long expirationDuration) {
        this.expirationDuration = expirationDuration;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getLastEnterTime() {
        return lastEnterTime;
    }

    public void setLastEnterTime(long lastEnterTime) {
        this.lastEnterTime = lastEnterTime;
    }

    public long getLastExitTime() {
        return lastExitTime;
    }

    public void setLastExitTime(long lastExitTime) {
        this.lastExitTime = lastExitTime;
    }

    public void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    /**
     * Required keys (regionId, type, eventType, publicKey, geoFenceId, latitude, longitude,
     * radius) go through getString, which throws JSONException when a key is absent. Optional text
     * keys default to an empty string and activated defaults to false. Fields outside the JSON,
     * such as expirationDuration and the timestamps, come back as constructor defaults.
     */
    public static MessangiGeofence fromJSON(String json) throws JSONException {
        JSONObject jSONObject;
        try {
            jSONObject = new JSONObject(json);
        } catch (Exception e) {
            // The raw input is logged at debug level and the exception is rethrown unchanged, so
            // callers still see the parse failure.
            Log.d(TAG, "fromJSON: " + json);
            throw e;
        }

        String regionId = jSONObject.getString("regionId");
        String name = jSONObject.optString("name");
        String type = jSONObject.getString("type");
        String eventType = jSONObject.getString("eventType");
        String msgTitle = jSONObject.optString("msgTitle");
        String msgContent = jSONObject.optString("msgContent");
        String appName = jSONObject.optString("appName");
        String timezone = jSONObject.optString("timezone");
        String update = jSONObject.optString("update");
        String publicKey = jSONObject.getString("publicKey");
        String activated = jSONObject.optBoolean("activated") ? "true" : "false";
        String geoFenceId = jSONObject.getString("geoFenceId");
        // getString also accepts numeric JSON values and turns them into text. This lets the
        // doubles written by serialize, for example 10.5, round-trip as "10.5" into
        // Double.parseDouble.
        String latitude = jSONObject.getString("latitude");
        String longitude = jSONObject.getString("longitude");
        String radius = jSONObject.getString("radius");

        return new MessangiGeofence(regionId, name, type, eventType, msgTitle, msgContent, appName, timezone,
                update, activated, geoFenceId, latitude, longitude, radius, publicKey);
    }

    public
    @NonNull
    Geofence toGeofence() {
        // Registers the circle with the stored mask. Expiration is passed as -1, the Play services
        // value for never expiring, and notification responsiveness is 30 * 1000 = 30000 ms, so
        // alerts may be delayed up to 30 seconds.
        return new Geofence.Builder()
                .setRequestId(geoFenceId)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, this.radius)
                .setExpirationDuration(-1)
                .setNotificationResponsiveness(30 * 1000)
                .build();
    }

    /**
     * Writes the same keys that fromJSON reads. activated is written as a JSON boolean, which
     * fromJSON's optBoolean accepts. On JSONException the error goes to MessangiLog and the method
     * returns null.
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
            jsonObject.put("activated", activated);
            jsonObject.put("publicKey", publicKey);
            jsonObject.put("geoFenceId", geoFenceId);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("radius", radius);
            return jsonObject;
        } catch (JSONException e) {
            MessangiLog.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same keys as serialize, but returns text. On JSONException it returns "{}" instead of null.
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
            jsonObject.put("geoFenceId", geoFenceId);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("radius", radius);
            return jsonObject.toString();
        } catch (JSONException e) {
            MessangiLog.error(e.getMessage(), e);
        }
        return "{}";
    }

    @Override
    public @NonNull
    String toString() {
        // Colon-joined summary, for example "g1:key:10.5:-66.9:150.0:ENTER:Office". The float
        // radius 150 prints as 150.0.
        String message = geoFenceId;
        message += ":" + publicKey;
        message += ":" + latitude;
        message += ":" + longitude;
        message += ":" + radius;
        message += ":" + eventType;
        message += ":" + name;
        return message;
    }

    // We don't use namespaces
    private static final String ns = null;

    public static
    @NonNull
    List<MessangiGeofence> parse(String in) throws XmlPullParserException, IOException {
        // Namespace processing is off, and ns is passed as null to require, so the namespace is
        // never checked. nextTag moves past the prolog to the root start tag that readFeed
        // expects.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(in));
        parser.nextTag();
        return readFeed(parser);
    }

    private static
    @NonNull
    List<MessangiGeofence> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<MessangiGeofence> entries = new ArrayList<>();

        // The root must be named geoFences, or require throws XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, ns, "geoFences");
        // Every child element is consumed completely by parse or skip, so the first END_TAG seen
        // here belongs to the root and ends the loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("geoFence")) {
                MessangiGeofence geofence = parse(parser);
                // Elements that do not form a usable active geofence come back as null and are
                // dropped, so the list can be shorter than the number of geoFence tags, or empty.
                if (null != geofence) {
                    entries.add(geofence);
                }
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    @Nullable
    public static MessangiGeofence parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // A child tag that appears more than once keeps its last value, and unknown children are
        // skipped along with their whole subtree.
        parser.require(XmlPullParser.START_TAG, ns, "geoFence");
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
        String clientId = null;
        String geoFenceId = null;
        String latitude = null;
        String longitude = null;
        String radius = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String element = parser.getName();
            switch (element) {
                case "regionId":
                    regionId = read(parser, element);
                    break;
                case "name":
                    name = read(parser, element);
                    break;
                case "type":
                    type = read(parser, element);
                    break;
                case "eventType":
                    eventType = read(parser, element);
                    break;
                case "msgTitle":
                    msgTitle = read(parser, element);
                    break;
                case "msgContent":
                    msgContent = read(parser, element);
                    break;
                case "appName":
                    appName = read(parser, element);
                    break;
                case "timezone":
                    timezone = read(parser, element);
                    break;
                case "update":
                    update = read(parser, element);
                    break;
                case "activated":
                    activated = read(parser, element);
                    break;
                case "clientId":
                    clientId = read(parser, element);
                    break;
                case "geoFenceId":
                    geoFenceId = read(parser, element);
                    break;
                case "latitude":
                    latitude = read(parser, element);
                    break;
                case "longitude":
                    longitude = read(parser, element);
                    break;
                case "radius":
                    radius = read(parser, element);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }

        // First case: every field is present and activated is "true" in any letter case. clientId
        // is passed as the publicKey.
        if (null != regionId && null != name && null != type && null != eventType && null != msgTitle && null != msgContent && null != appName
                && null != timezone && null != update && null != activated && null != geoFenceId && null != clientId && null != latitude && null != longitude
                && null != radius && activated.equalsIgnoreCase("true")) {
            return new MessangiGeofence(regionId, name, type, eventType, msgTitle, msgContent, appName, timezone,
                    update, activated, geoFenceId, latitude, longitude, radius, clientId);
        } else if (null != activated && null != geoFenceId && null != latitude && null != longitude && null != clientId && null != radius && null != eventType
                && activated.equalsIgnoreCase("true")) {
            return new MessangiGeofence(geoFenceId, latitude, longitude, radius, eventType, name, clientId);
        }

        // Reached when required fields are missing or activated is anything other than "true",
        // such as "false" or "1".
        return null;
    }

    // Read sub-tag
    private static String read(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        // Checks both tags around the text, so the parser ends on this element's end tag, which
        // the caller's next() then moves past.
        parser.require(XmlPullParser.START_TAG, ns, name);
        String tagContent = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, name);
        return tagContent;
    }

    // Extracts tag content
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // An empty element such as <name/> or <name></name> produces END_TAG on the first next(),
        // so the parser is already on the end tag and "" is returned.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // After the text, nextTag moves to the closing tag. It throws if anything other than
            // whitespace comes before that tag.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Must be called on a START_TAG, or it throws IllegalStateException. It consumes the element
     * and all its descendants.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open tags. For <a><b/></a> starting at <a>: <b> gives 2, </b> gives 1, </a>
        // gives 0. It stops on the element's own end tag, and text events leave the depth
        // unchanged.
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
