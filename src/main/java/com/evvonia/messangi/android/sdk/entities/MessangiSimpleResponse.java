package com.evvonia.messangi.android.sdk.entities;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The server's status reply to a registration or an update: {@code <response><result>true</result></response>}.
 * Any result other than "true" (ignoring case) is a refusal; a reply that is not such a document,
 * such as the empty text of a failed request, makes parse throw.
 */
public class MessangiSimpleResponse {

    /**
     * With a null namespace, require checks only the tag name "response".
     */
    private static final String ns = null;
    private final boolean valid;

    private MessangiSimpleResponse(boolean valid) {
        this.valid = valid;
    }

    public static MessangiSimpleResponse parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ns, "response");
        boolean valid = false;
        // Stops at the first end tag at this level, which is </response>. nextText consumes
        // </result>, and other child elements are skipped whole.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            // When there are several result elements the last one wins. With none, valid stays
            // false.
            if (parser.getName().equals("result"))
                valid = parser.nextText().trim().equalsIgnoreCase("true");
            else
                for (int depth = 1; depth != 0; )
                    depth += parser.next() == XmlPullParser.START_TAG ? 1 : parser.getEventType() == XmlPullParser.END_TAG ? -1 : 0;
        }
        return new MessangiSimpleResponse(valid);
    }

    public boolean isValid() {
        return valid;
    }
}
