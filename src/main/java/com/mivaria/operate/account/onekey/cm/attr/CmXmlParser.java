/*
 * Walks a compiled XML layout and hands each element whose id resource matches a CmAttr to that
 * holder's applyAttributes. Every start tag is tested against every holder. One element can
 * therefore feed several holders, and a holder that matches several elements keeps the last
 * values.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import com.mivaria.operate.support.Res;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class CmXmlParser {

    /**
     * Matches the attribute by local name only; an id that is absent or not a resource reference
     * gives 0.
     */
    public static int getIdAttr(XmlResourceParser parser) {
        String key;
        final int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            key = parser.getAttributeName(i);
            if (key.equals("id")) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    public final void parseAttrs(int layoutRes, CmAttr... attrs) throws XmlPullParserException, IOException {
        int eventType;
        int resourceId;
        XmlResourceParser parser = Res.resource().getXml(layoutRes);
        while ((eventType = parser.getEventType()) != XmlResourceParser.END_DOCUMENT) {
            if (eventType == XmlResourceParser.START_TAG) {
                resourceId = CmXmlParser.getIdAttr(parser);
                if (resourceId != 0) {
                    for (CmAttr attr : attrs) {
                        if (attr.matchesId(resourceId)) {
                            attr.applyAttributes(parser);
                        }
                    }
                }
            }
            parser.next();
        }
    }

    /**
     * Swallows only the two checked parser exceptions; holders keep any values set before the
     * error.
     */
    public void parseAttrsQuietly(int layoutRes, CmAttr... attrs) {
        try {
            parseAttrs(layoutRes, attrs);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
