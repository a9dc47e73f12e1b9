/*
 * Holds one workspace's name, key pair, callback and subscription flag, and converts it to and
 * from JSON and XML. Equality and hashing depend on the two keys alone. toJSON and fromJSON leave
 * out the subscription flag, so a round trip always yields subscribed true, while serialize
 * includes it. XML goes from parse(String) to the root, through readXML over each workspace
 * element, to parse(XmlPullParser) over its fields. readText, readStatus and skip each advance the
 * parser so that it ends on the end tag of what was consumed.
 */
package com.evvonia.messangi.android.sdk;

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

public class Workspace {
    protected String name;
    protected String publicKey;
    protected String privateKey;
    protected String callback;
    protected boolean subscribed;

    /**
     * Argument order here is publicKey then privateKey, unlike the other constructors; name
     * defaults to "Default" and subscribed to true.
     */
    public Workspace(String publicKey, String privateKey, String callback) {
        this.name = "Default";
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.callback = callback;
        subscribed = true;
    }

    /**
     * Takes privateKey before publicKey.
     */
    public Workspace(String name, String privateKey, String publicKey, String callback, boolean subscribed) {
        this.name = name;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.callback = callback;
        this.subscribed = subscribed;
    }

    public Workspace(String name, String privateKey, String publicKey, String callback) {
        this.name = name;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.callback = callback;
        this.subscribed = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Workspace workspace = (Workspace) o;
        // Throws NullPointerException when this instance's publicKey or privateKey is null; name,
        // callback and subscribed do not affect equality.
        return publicKey.equals(workspace.publicKey) && privateKey.equals(workspace.privateKey);
    }

    @Override
    public int hashCode() {
        // Combines the same two keys that equals compares, so equal workspaces get equal hashes.
        int result = publicKey.hashCode();
        result = 31 * result + privateKey.hashCode();
        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public static Workspace fromJSON(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        // getString throws JSONException when publicKey, name or privateKey is absent; callback
        // uses optString and becomes empty text when missing.
        String publicKey = jsonObject.getString("publicKey");
        String name = jsonObject.getString("name");
        String privateKey = jsonObject.getString("privateKey");
        String callback = jsonObject.optString("callback");
        // This constructor sets subscribed to true whatever the JSON held.
        return new Workspace(name, privateKey, publicKey, callback);

    }

    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("publicKey", this.publicKey);
            jsonObject.put("name", this.name);
            jsonObject.put("privateKey", this.privateKey);
            jsonObject.put("callback", this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
        return jsonObject.toString();
    }

    public JSONObject serialize(){
        JSONObject workspace = new JSONObject();
        try {
            workspace.put("publicKey", publicKey);
            workspace.put("name", name);
            workspace.put("privateKey", privateKey);
            workspace.put("callback", callback);
            workspace.put("subscribed", subscribed);
            return workspace;
        } catch (JSONException e) {
            MessangiLog.error(e.getLocalizedMessage(), e);
        }
       // Reached only after a JSONException, so callers can receive null.
       return null;
    }

    /**
     * A null namespace makes require skip the namespace check.
     */
    private static final String ns = null;

    public static List<Workspace> parse(String in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(in));
        // Moves onto the root start tag, passing leading whitespace, so readXML can require it.
        parser.nextTag();
        return readXML(parser);
    }

    private static List readXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        List workspaces = new ArrayList();


        parser.require(XmlPullParser.START_TAG, ns, "workspaces");
        // The loop stops at the root's end tag because parse and skip fully consume each nested
        // element before the next iteration.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Reads each workspace tag and skips any other tag
            if (name.equals("workspace")) {
                Workspace wk = parse(parser);
                // A workspace that lacks either key comes back null and is dropped.
                if(wk != null)
                    workspaces.add(wk);
            } else {
                skip(parser);
            }
        }
        return workspaces;
    }

    public static Workspace parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "workspace");
        String publicKey = null;
        String name = null;
        String privateKey = null;
        String callbackUrl = null;
        // Defaults to false when no subscribed element appears, unlike the constructors, which
        // default to true.
        boolean subscribed = false;


        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String nameTag = parser.getName();
            // The XML clientId element fills publicKey, and the XML publicKey element fills
            // privateKey.
            if (nameTag.equals("clientId")) {
                publicKey = readText(parser);
            } else if (nameTag.equals("name")) {
                name = readText(parser);
            } else if (nameTag.equals("subscribed")) {
                subscribed = readStatus(parser);
            } else if (nameTag.equals("publicKey")) {
                privateKey = readText(parser);
            } else if (nameTag.equals("callbackUrl")) {
                callbackUrl = readText(parser);
            } else {
                skip(parser);
            }
        }
        // Name and callback may stay null; only the two keys are required.
        if(privateKey != null && publicKey != null) {
            return new Workspace(name, privateKey, publicKey, callbackUrl, subscribed
            );
        }

       return null;
    }


    private static boolean readStatus(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "subscribed");
        String message = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "subscribed");
        // Any text other than exactly "false" counts as subscribed, including empty text or
        // "False".
        return !message.equals("false");
    }

    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element the next event is already the end tag, so the result stays empty;
        // otherwise nextTag steps past the text onto the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private
    static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting from the current start tag: for <a><b/></a> starting at a, b's start
        // makes 2, its end makes 1 and a's end makes 0, leaving the parser on a's end tag.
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
