/*
 * Replacement for the XmlToJson library (fr.arnaudguyon.xmltojsonlib), which no registry here
 * serves, with only the members the app calls: new XmlToJson.Builder(xml).build().toJson().
 * Each element becomes a key; repeated sibling elements become a JSONArray, a single one an object;
 * an element with only text (or nothing) becomes a string; attributes become keys, and text beside
 * children or attributes goes under "content".
 */
package fr.arnaudguyon.xmltojsonlib;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlToJson {

    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns null when the XML cannot be read.
     */
    public JSONObject toJson() {
        return json;
    }

    public static class Builder {

        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new StringReader(xml));
                JSONObject root = new JSONObject();
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        root.put(name, readElement(parser));
                    }
                    eventType = parser.next();
                }
                return new XmlToJson(root);
            } catch (Exception e) {
                return new XmlToJson(null);
            }
        }

        /**
         * Reads the element the parser stands on, up to and including its end tag.
         */
        private static Object readElement(XmlPullParser parser) throws Exception {
            JSONObject object = new JSONObject();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            StringBuilder text = new StringBuilder();
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    add(object, name, readElement(parser));
                } else if (eventType == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                }
                eventType = parser.next();
            }
            if (object.length() == 0) {
                return text.toString();
            }
            if (text.toString().trim().length() > 0) {
                object.put("content", text.toString());
            }
            return object;
        }

        private static void add(JSONObject object, String name, Object value) throws JSONException {
            Object existing = object.opt(name);
            if (existing == null) {
                object.put(name, value);
            } else if (existing instanceof JSONArray) {
                ((JSONArray) existing).put(value);
            } else {
                JSONArray array = new JSONArray();
                array.put(existing);
                array.put(value);
                object.put(name, array);
            }
        }
    }
}
