/*
 * Turns an XML stream into a list of ConnectedApp objects with a pull parser. parse sets up the
 * parser and moves to the root, readApps walks the root's children, readApp collects the id and
 * name of one app element, and skip consumes any element it does not know. Each read method starts
 * on its element's START_TAG and returns once next() reaches that element's END_TAG, so the
 * caller's loop always resumes right after what was consumed. The stream is closed whether parsing
 * succeeds or throws.
 */
package com.selsatia.golive.utils.xml;

import android.util.Xml;

import com.selsatia.golive.model.ConnectedApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the connected apps list (res/raw/connected_apps.xml):
 * <pre>
 * &lt;apps&gt;
 *     &lt;app&gt;
 *         &lt;id&gt;package.name&lt;/id&gt;
 *         &lt;name&gt;Shown name&lt;/name&gt;
 *     &lt;/app&gt;
 * &lt;/apps&gt;
 * </pre>
 * Unknown elements are skipped. An app without an id is left out.
 */
public class ConnectedAppsXmlPullParser {

    private static final String TAG_APPS = "apps";
    private static final String TAG_APP = "app";
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "name";

    /**
     * Parses the whole stream and closes it.
     */
    public List<ConnectedApp> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the tag as written, so a prefixed tag
            // such as ns:app does not match TAG_APP and is skipped.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the XML declaration or the
            // stream itself.
            parser.setInput(in, null);
            // Skips the declaration and whitespace to the root's start tag; non-whitespace text
            // before it makes nextTag throw.
            parser.nextTag();
            return readApps(parser);
        } finally {
            // Closing in finally also covers a require or parse failure.
            in.close();
        }
    }

    private List<ConnectedApp> readApps(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<ConnectedApp> apps = new ArrayList<>();
        // Throws XmlPullParserException when the root is not <apps>, for example a file whose root
        // is a bare <app>.
        parser.require(XmlPullParser.START_TAG, null, TAG_APPS);
        // The first END_TAG seen at this level is </apps>, because every child element is consumed
        // completely by readApp or skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and whitespace between the app elements are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (TAG_APP.equals(parser.getName())) {
                ConnectedApp app = readApp(parser);
                // A null result means the app had no usable id.
                if (app != null) {
                    apps.add(app);
                }
            } else {
                skip(parser);
            }
        }
        return apps;
    }

    private ConnectedApp readApp(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, TAG_APP);
        String id = null;
        String name = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (TAG_ID.equals(tag)) {
                // nextText returns the element's text and moves to its end tag, and throws if the
                // element holds child elements; trim drops indentation, so "\n  com.a\n" becomes
                // "com.a". A second <id> overwrites the first.
                id = parser.nextText().trim();
            } else if (TAG_NAME.equals(tag)) {
                name = parser.nextText().trim();
            } else {
                skip(parser);
            }
        }
        // An id that is missing, empty or only whitespace drops the whole app.
        if (id == null || id.isEmpty()) {
            return null;
        }
        // Without a name the package name is shown.
        return new ConnectedApp(id, name == null || name.isEmpty() ? id : name);
    }

    /**
     * Skips the current element with everything inside it.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // depth counts the open elements, starting at 1 for the current start tag, so the loop
        // stops on this element's own end tag: for <x><y/></x>, start y gives 2, end y gives 1 and
        // end x gives 0. The caller must be on a START_TAG.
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
