/*
 * Holds one pushed message as fifteen string fields and converts it between an XML payload and two
 * JSON forms. parse(String) and parseMultiple(String) put a pull parser on the root element and
 * hand it to parse(XmlPullParser) or readFeed. Those walk child tags through read, readText and
 * skip. On the way in, links in the text field are wrapped in anchor tags and metadata is
 * Base64-decoded. serialize and toJSON write the fields back out, and fromJson rebuilds an
 * instance from that JSON. Equality and hashing use only blastID and id, so two instances with the
 * same pair collapse in sets and maps.
 */
package com.evvonia.messangi.android.sdk.entities;

import android.util.Base64;
import android.util.Xml;

import com.evvonia.messangi.android.sdk.commons.MessangiLog;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessangiNotification implements Serializable {

        /**
         * Status values exposed to callers; nothing in this class reads them or assigns them to
         * the status field.
         */
        public static final String UPDATE_STATUS = "UPDATED";
        public static final String DELETE_STATUS = "DELETED";
        public static final String DELIVER_STATUS = "DELIVERED";

        private String blastID;
        private String id;
        private String type;
        private String from;
        private String to;
        private String subject;
        private String text;
        private String status;
        private String statusDescription;
        private String date;
        private String timezone;
        /**
         * Filled from the XML clientId tag but written to JSON under publicKey, so the two formats
         * name this value differently.
         */
        private String publicKey;
        private String appName;
        private String platform;
        /**
         * Held as decoded text: the XML path Base64-decodes it before storing, and getExtra reads
         * it as a JSON object.
         */
        private String metadata;

        /**
         * Stores every argument as given without checks. Because equals and hashCode call methods
         * on blastID and id, those two must be non-null for instances used in hash collections or
         * compared.
         */
        public MessangiNotification(String blastID, String id, String type, String from, String to, String subject, String text, String status, String statusDescription, String date, String timezone, String publicKey, String appName, String platform, String metadata ) {
            super();

            this.blastID = blastID;
            this.id = id;
            this.type = type;
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.text = text;
            this.status = status;
            this.statusDescription = statusDescription;
            this.date = date;
            this.timezone = timezone;
            this.publicKey = publicKey;
            this.appName = appName;
            this.platform = platform;
            this.metadata = metadata;
        }

    /**
     * A message is identified by its blastId and its recipient Id
     *
     * @param o message to compare with
     * @return true if equals
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessangiNotification)) return false;

        MessangiNotification message = (MessangiNotification) o;

        // Two messages match when blastID and id are both equal; other fields such as status may
        // differ, so an updated copy of a message compares equal to the older one.
        return getBlastID().equals(message.getBlastID())
                && getId().equals(message.getId());

    }

    /**
     * A message is identified by its blastId and its recipient Id
     *
     * @return message's hash code
     */
    @Override
    public int hashCode() {
        // Combines the same two fields equals uses with the usual 31 multiplier, so equal messages
        // get equal hash codes.
        int result = getBlastID().hashCode();
        result = 31 * result + getId().hashCode();
        return result;
    }

    // GETTERS

    public String getPlatform() {
        return platform;
    }

    public String getBlastID() {
            return blastID;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

        public String getSubject() {
            return subject;
        }

        /**
         * getSubject, getCampaignName and getTitle all return the same subject field; getContent
         * and getText likewise both return text.
         */
        public String getCampaignName() {
            return subject;
        }

        public String getTitle() {
            return subject;
        }

        public String getContent() {
            return text;
        }

        public String getText() {
            return text;
        }

        public String getStatus() {
            return status;
        }

        public String getStatusDescription() {
            return statusDescription;
        }

        public String getTimezone() {
            return timezone;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public String getAppName() { return appName; }

        public Date getMessageDate() {
            // A new formatter is built on each call; the stored string must have the T separator,
            // three millisecond digits and a zone offset. On a ParseException the error is logged
            // and null is returned, so callers must handle a null date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
            Date d = null;
            try {
                d = sdf.parse(date);
            } catch (ParseException e) {
                MessangiLog.error(e.getMessage(), e);
            }
            return d;
        }

        public String getMetadata() {
            return metadata;
        }

    /**
     * Looks up one key in the decoded metadata JSON. Returns null when metadata is null, is not a
     * JSON object, or lacks the key; non-string values come back in their string form.
     */
    public String getExtra(String key) {
        if (metadata == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(metadata);
            return object.optString(key, null);
        } catch (JSONException e) {
            return null;
        }
    }

        // PARSING
        // We don't use namespaces
        private static final String ns = null;

        /**
         * Parsing multiple notifications
         * @param in <messages><message></message></messages>
         * @return list of MessangiNotification
         * @throws XmlPullParserException
         * @throws IOException
         */
        public static List<MessangiNotification> parseMultiple(String in) throws XmlPullParserException, IOException {
            // Namespace processing is off, so tags are matched by plain name; nextTag skips the
            // prolog and whitespace and stops on the root start tag that readFeed requires.
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(in));
            parser.nextTag();
            return readFeed(parser);
        }

    /**
     * Single Parsing notification
     * @param in <message></message>
     * @return MessangiNotification
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static MessangiNotification parse(String in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(in));
        parser.nextTag();
        return parse(parser);
    }

    private static List<MessangiNotification> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<MessangiNotification> entries = new ArrayList<>();
        // Throws XmlPullParserException unless the root is messages. Each child is consumed whole
        // by parse or skip, so the first END_TAG the loop meets is the closing messages tag.
        parser.require(XmlPullParser.START_TAG, ns, "messages");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("message")) {
                // parse leaves the parser on the message end tag, so the next call to next
                // continues with the following sibling.
                entries.add(parse(parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    // Parses the contents of a message tag, reading each known child tag. Unknown tags are skipped.
    public static MessangiNotification parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Each field stays null when its tag is absent; a repeated tag overwrites the earlier
        // value, so the last occurrence wins.
        parser.require(XmlPullParser.START_TAG, ns, "message");
        String blastID = null;
        String id = null;
        String type = null;
        String from = null;
        String to = null;
        String subject = null;
        String text = null;
        String status = null;
        String statusDescription = null;
        String date = null;
        String timezone = null;
        String publicKey = null;
        String appName = null;
        String platform = null;
        String metadata = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String nameTag = parser.getName();

            switch (nameTag) {
                case "blastId":
                    blastID = read(parser, nameTag);
                    break;
                case "id":
                    id = read(parser, nameTag);
                    break;
                case "type":
                    type = read(parser, nameTag);
                    break;
                case "from":
                    from = read(parser, nameTag);
                    break;
                case "to":
                    to = read(parser, nameTag);
                    break;
                case "subject":
                    subject = read(parser, nameTag);
                    break;
                case "text":
                    text = read(parser, nameTag).replaceAll("(\\A|\\s)((http|https|ftp|mailto):\\S+)(\\s|\\z)", "$1<a href=\"$2\">$2</a>$4");
                    break;
                case "status":
                    status = read(parser, nameTag);
                    break;
                case "statusDescription":
                    statusDescription = read(parser, nameTag);
                    break;
                case "date":
                    date = read(parser, nameTag);
                    break;
                case "timezone":
                    timezone = read(parser, nameTag);
                    break;
                // The XML clientId value is stored as publicKey.
                case "clientId":
                    publicKey = read(parser, nameTag);
                    break;
                case "appName":
                    appName = read(parser, nameTag);
                    break;
                case "platform":
                    platform = read(parser, nameTag);
                    break;
                // Both spellings are accepted; the content is URL-safe Base64 and is stored
                // decoded, as safeBase64Decode describes.
                case "metaData":
                case "metadata":
                    metadata = safeBase64Decode(read(parser, nameTag));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        // Unknown children were skipped whole, so the parser now sits on the message end tag,
        // which readFeed relies on.
        return new MessangiNotification(blastID, id, type, from, to, subject, text, status, statusDescription, date, timezone, publicKey, appName, platform, metadata);
    }

    // Extracts the text value of the given tag.
    private static String read(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        // Requires the named start tag before reading and its end tag after. A tag holding a child
        // element instead of text therefore raises XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String tagContent = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return tagContent;
    }

    // Returns the text of the current tag, or an empty string if it has none.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // For an empty element the first next() lands straight on the end tag and "" is returned.
        // Otherwise nextTag moves past the text onto the end tag that read then checks.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and all its descendants by counting tags. depth starts at 1 for
     * the tag already open, so for <a><b/></a> it goes 1, 2, 1, 0 and stops on </a>. Throws
     * IllegalStateException if not called on a start tag.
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

    /**
     * org.json's put drops a key whose value is null, so null fields are absent from the result.
     * Returns null after logging if a put throws.
     */
    public JSONObject serialize() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("blastID", blastID);
            jsonObject.put("id", id);
            jsonObject.put("type", type);
            jsonObject.put("from", from);
            jsonObject.put("to", to);
            jsonObject.put("subject", subject);
            jsonObject.put("text", text);
            jsonObject.put("status", status);
            jsonObject.put("statusDescription", statusDescription);
            jsonObject.put("date", date);
            jsonObject.put("timezone", timezone);
            jsonObject.put("publicKey", publicKey);
            jsonObject.put("appName", appName);
            jsonObject.put("platform", platform);

            if (metadata != null) jsonObject.put("metadata", metadata);

            return jsonObject;

        } catch (JSONException e) {
            MessangiLog.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Writes the same keys as serialize but returns JSON text, and "{}" after logging on failure;
     * fromJson reads these keys back.
     */
    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("blastID", blastID);
            jsonObject.putOpt("id", id);
            jsonObject.putOpt("type", type);
            jsonObject.putOpt("from", from);
            jsonObject.putOpt("to", to);
            jsonObject.putOpt("subject", subject);
            jsonObject.putOpt("text", text);
            jsonObject.putOpt("status", status);
            jsonObject.putOpt("statusDescription", statusDescription);
            jsonObject.putOpt("date", date);
            jsonObject.putOpt("timezone", timezone);
            jsonObject.putOpt("publicKey", publicKey);
            jsonObject.putOpt("appName", appName);
            jsonObject.putOpt("platform", platform);
            jsonObject.putOpt("metadata", metadata);

            return jsonObject.toString();

        } catch (JSONException e) {
            MessangiLog.error(e.getMessage(), e);
        }
        return "{}";
    }

    /**
     * optString returns "" for a missing key, so a round trip through toJSON turns null fields
     * into empty strings. For metadata, getExtra then fails to parse "" as JSON and returns null.
     */
    public static MessangiNotification fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String blastID = jsonObject.optString("blastID");
        String id = jsonObject.optString("id");
        String type = jsonObject.optString("type");
        String from = jsonObject.optString("from");
        String to = jsonObject.optString("to");
        String subject = jsonObject.optString("subject");
        String text = jsonObject.optString("text");
        String status = jsonObject.optString("status");
        String statusDescription = jsonObject.optString("statusDescription");
        String date = jsonObject.optString("date");
        String timezone = jsonObject.optString("timezone");
        String publicKey = jsonObject.optString("publicKey");
        String appName = jsonObject.optString("appName");
        String platform = jsonObject.optString("platform");
        String metadata = jsonObject.optString("metadata", "");

        return new MessangiNotification(blastID, id, type, from, to, subject, text, status, statusDescription, date, timezone, publicKey, appName, platform, metadata);
    }


    /**
     * Maps the URL-safe characters back to standard Base64 ('-' to '+', '_' to '/', '*' to '='
     * padding) before decoding, then reads the bytes as UTF-8. Base64.decode throws
     * IllegalArgumentException on malformed input, which propagates out of parse.
     */
    public static String safeBase64Decode(String value) throws UnsupportedEncodingException {
        String b64String = value.replace("-", "+")
                .replace("_", "/")
                .replace("*", "=");
        byte[] data = Base64.decode(b64String, Base64.DEFAULT);
        return new String(data, "UTF-8");
    }
    /**
     * Same character mapping, but the bytes become text in the named charset; an unknown charset
     * name throws UnsupportedEncodingException.
     */
    public static String safeBase64Decode(String value, String encoding) throws UnsupportedEncodingException {
        String b64String = value.replace("-", "+")
                .replace("_", "/")
                .replace("*", "=");
        byte[] data = Base64.decode(b64String, Base64.DEFAULT);
        return new String(data, encoding);
    }
}
