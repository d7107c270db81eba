/*
 * Reads a checkbox selector drawable resource and records the resource entry names of its checked
 * and unchecked images. loadStates walks the XML. For each start tag, getStateChecked reads
 * state_checked, and getDrawable turns the tag's drawable reference into a name through
 * CmAttr.getResourceName.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import com.mivaria.operate.support.Res;

class CmUiCheckable {

    public String uncheckedImg;
    public String checkedImg;

    public void loadStates(int selectorRes, String defaultUnchecked, String defaultChecked) {
        try {
            int eventType;
            String checked;
            XmlResourceParser parser = Res.resource().getXml(selectorRes);
            // A later item with the same state overwrites an earlier one; a tag without
            // state_checked gives '' and is skipped, and a state never seen leaves its field null.
            while ((eventType = parser.getEventType()) != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    checked = getStateChecked(parser);
                    if ("false".equals(checked)) {
                        uncheckedImg = getDrawable(parser, defaultUnchecked);
                    } else if ("true".equals(checked)) {
                        checkedImg = getDrawable(parser, defaultChecked);
                    }
                }
                parser.next();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            uncheckedImg = defaultUnchecked;
            checkedImg = defaultChecked;
        }
    }

    public final String getStateChecked(XmlResourceParser parser) {
        String checked;
        String name;
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            name = parser.getAttributeName(i);
            if ("state_checked".equals(name)) {
                checked = parser.getAttributeValue(i);
                return checked;
            }
        }
        return "";
    }

    public final String getDrawable(XmlResourceParser parser, String defaultDrawable) {
        String name;
        int drawableId;
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            name = parser.getAttributeName(i);
            if ("drawable".equals(name)) {
                // A literal value yields id 0, which getResourceName cannot resolve, so the
                // default name comes back.
                drawableId = parser.getAttributeResourceValue(i, 0);
                return CmAttr.getResourceName(drawableId, defaultDrawable);
            }
        }
        return defaultDrawable;
    }
}
