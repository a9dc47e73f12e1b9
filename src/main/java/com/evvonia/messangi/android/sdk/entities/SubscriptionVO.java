/*
 * Holds one distribution-list subscription (id, name and a subscribed flag) and converts it from
 * an XML response and to and from JSON. parses puts a pull parser on the root, and readXML finds
 * the first result element. readFeed collects each distributionlist child through parse, which
 * reads the id, name and subscribed tags via readText and skips anything else. Equality and
 * hashing use only subId, so renaming or toggling subscribed leaves identity unchanged.
 */
package com.evvonia.messangi.android.sdk.entities;

import android.util.Xml;

import com.evvonia.messangi.android.sdk.commons.MessangiLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubscriptionVO {

    private String subId;
    private String name;
    private boolean subscribed;

    public SubscriptionVO(String subId, String name, boolean subscribed) {
        this.subId = subId;
        this.name = name;
        this.subscribed = subscribed;
    }

    /**
     * getString and getBoolean throw JSONException when a key is missing or has the wrong type, so
     * unlike MessangiNotification.fromJson this rejects incomplete input.
     */
    public static SubscriptionVO fromJSON(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String subId = jsonObject.getString("subId");
        String name = jsonObject.getString("name");
        boolean subscribed = jsonObject.getBoolean("subscribed");

        return new SubscriptionVO(subId, name, subscribed);
    }

    /**
     * serialize and toJSON write the same three keys that fromJSON reads. On JSONException the
     * first returns null and the second "{}".
     */
    public JSONObject serialize() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("subId", subId);
            jsonObject.put("name", name);
            jsonObject.put("subscribed", subscribed);

            return jsonObject;

        } catch (JSONException e) {
            MessangiLog.error(e.getMessage(), e);
        }
        return null;
    }

    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("subId", subId);
            jsonObject.put("name", name);
            jsonObject.put("subscribed", subscribed);

            return jsonObject.toString();

        } catch (JSONException e) {
            MessangiLog.error(e.getMessage(), e);
        }
        return "{}";
    }

    /**
     * We use only subId to compare subscriptions
     * @param o subscription to compare with
     * @return true if both have the same subId
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SubscriptionVO)) return false;

        SubscriptionVO that = (SubscriptionVO) o;

        // equals and hashCode depend on subId, which setSubId can change. Changing it while the
        // object is in a HashSet or is a map key leaves it filed under the old hash.
        return getSubId().equals(that.getSubId());

    }

    /**
     * Hashcode is based on subId.
     * @return subscription's hash code
     */
    @Override
    public int hashCode() {
        return getSubId().hashCode();
    }

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    // PARSING
    // We don't use namespaces
    private static final String ns = null;

    /**
     * Returns a raw List whose elements are SubscriptionVO instances built by parse. Namespace
     * processing is off, and nextTag lands on the root start tag that readXML requires.
     */
    public static List parses(String in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(in));
        parser.nextTag();
        return readXML(parser);
    }

    private static List readXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The root must be response. Only the first result child is read: returning from inside
        // the loop leaves the rest of the document unread, and a response with no result yields an
        // empty list.
        parser.require(XmlPullParser.START_TAG, ns, "response");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("result")) {
                return readFeed(parser);
            } else {
                skip(parser);
            }
        }
        return new ArrayList<>();
    }

    private static List readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList entries = new ArrayList();

        // Collects distributionlist children in document order; other children are skipped whole,
        // so the loop ends on the closing result tag.
        parser.require(XmlPullParser.START_TAG, ns, "result");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("distributionlist")) {
                entries.add(parse(parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }


    /**
     * A missing id or name stays null and a missing subscribed tag leaves the flag false; a
     * repeated tag overwrites the earlier value.
     */
    public static SubscriptionVO parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "distributionlist");
        String id = null;
        String name = null;
        boolean status = false;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String nameTag = parser.getName();
            if (nameTag.equals("id")) {
                id = readId(parser);
            } else if (nameTag.equals("name")) {
                name = readName(parser);
            } else if (nameTag.equals("subscribed")) {
                status = readStatus(parser);
            } else {
                skip(parser);
            }
        }
        return new SubscriptionVO(id, name, status);
    }

    private static String readId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "id");
        String status = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "id");
        return status;
    }

    private static String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "name");
        String message = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "name");
        return message;
    }

    private static boolean readStatus(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "subscribed");
        String message = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "subscribed");
        // Any text other than exactly "no" counts as subscribed, including "yes", "No" and the ""
        // of an empty tag. So <subscribed/> gives true while an absent tag gives false.
        return !message.equals("no");
    }

    // Returns the text of the current tag, or an empty string if it has none.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An empty element yields "" because next() lands straight on its end tag; otherwise
        // nextTag moves past the text onto the end tag the caller checks.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and its descendants by counting start and end tags from depth
     * 1. Throws IllegalStateException when the parser is not on a start tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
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
