/*
 * Reads the title text size and color for the privacy web page from a separate layout resource,
 * looking for the element with id ct_account_webview_title. parseXml walks that document itself
 * instead of going through CmXmlParser. It applies the matching tag through applyAttributes, and
 * CmUiAssemble.applyClauseTitle then passes the two fields to the theme builder.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import com.mivaria.operate.support.Res;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class CmPrivacyActivity extends CmAttr {

    public int titleTvSize;
    public int titleTvColor;

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_account_webview_title") == id;
    }

    /**
     * Only the two checked parser exceptions are caught; the fields keep whatever was set before a
     * failure, or 0 if nothing was.
     */
    public void parseXmlQuietly(int privacyXmlRes) {
        try {
            parseXml(privacyXmlRes);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void parseXml(int activeXmlRes) throws XmlPullParserException, IOException {
        int eventType;
        int resourceId;
        XmlResourceParser parser = Res.resource().getXml(activeXmlRes);
        // Every matching start tag is applied in order, so a later match overwrites an earlier
        // one.
        while ((eventType = parser.getEventType()) != XmlResourceParser.END_DOCUMENT) {
            if (eventType == XmlResourceParser.START_TAG) {
                resourceId = CmXmlParser.getIdAttr(parser);
                if (resourceId != 0) {
                    if (matchesId(resourceId)) {
                        applyAttributes(parser);
                    }
                }
            }
            parser.next();
        }
    }

    @Override
    public String toString() {
        return "CmPrivacyActivity{" +
                "titleTvSize=" + titleTvSize +
                ", " +
                "titleTvColor=" + titleTvColor +
                "}";
    }

    @Override
    public void applyAttribute(String name, String value, int resourceId) {
        if ("textSize".equals(name)) {
            titleTvSize = parseSp(value, 16);
        } else if ("textColor".equals(name)) {
            titleTvColor = parseColor(value, 0xFF333333);
        }
    }
}
