/*
 * Gathers everything the privacy statement line needs. The layout element ct_auth_privacy_text
 * supplies the text size, text color and tag color. A PrivacySpannableHolder then supplies the
 * statement text, the link colors and the app privacy entries. applyAttribute runs during layout
 * parsing and applySpannable afterwards; the getters then hand CmUiAssemble the colors and, by
 * position, the name and URL pairs.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CmPrivacyEntry extends CmAttr {

    /**
     * A resource id used only as an 'unset' marker for opColor and apColor, never as a color
     * value.
     */
    public final static int transparentColor = android.R.color.transparent;

    public String text;
    public int textSize;
    public int textColor;
    public int opColor;
    public int apColor;
    public int tagColor;

    public final List<PrivacySpannableHolder.Privacy> privacies = new ArrayList<>();

    CmPrivacyEntry() {
        opColor = transparentColor;
        apColor = transparentColor;
    }

    @Override
    public boolean matchesId(int id) {
        return Res.id("ct_auth_privacy_text") == id;
    }

    /**
     * Returns tagColor when applySpannable found no app privacy entry; getOpColorOrTag follows the
     * same rule for operator entries.
     */
    public int getApColorOrTag() {
        if (apColor == transparentColor) {
            return tagColor;
        }
        return apColor;
    }

    public int getOpColorOrTag() {
        if (opColor == transparentColor) {
            return tagColor;
        }
        return opColor;
    }

    @Override
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacies.toArray()) +
                '}';
    }

    @Override
    public void applyAttribute(String name, String value, int resourceId) {
        if ("textColor".equals(name)) {
            textColor = parseColor(value, 0x66000000);
        } else if ("textSize".equals(name)) {
            textSize = parseSp(value, 12);
        } else if ("tag".equals(name)) {
            tagColor = parseColor(value, 0xFF0090FF);
        }
    }

    /**
     * A position out of range gives an empty string, so callers may ask for slots that have no
     * entry.
     */
    public String getPrivacyUrl(final int pos) {
        if (pos > -1 && pos < privacies.size()) {
            return privacies.get(pos).getUrl();
        }
        return "";
    }

    public String getPrivacyName(final int pos) {
        if (pos > -1 && pos < privacies.size()) {
            return privacies.get(pos).getName();
        }
        return "";
    }

    public void applySpannable(PrivacySpannableHolder spannableHolder) {
        final PrivacySpannableHolder.Content[] contents = spannableHolder.getContents();
        final String[] nameTags = new String[contents.length];

        PrivacySpannableHolder.Content content;
        String name;
        for (int i = 0; i < contents.length; i++) {
            content = contents[i];
            if (content instanceof PrivacySpannableHolder.OperatorPrivacy) {
                // An operator clause is represented in the text by a fixed placeholder token, not
                // by its own name.
                name = "$$运营商条款$$";
            } else {
                name = content.getName();
            }
            nameTags[i] = name;

            // The operator check comes first, so an operator entry is never added to privacies;
            // when there are several entries of one kind, the last one's color wins.
            if (content instanceof PrivacySpannableHolder.OperatorPrivacy) {
                opColor = content.getColor();
            } else if (content instanceof PrivacySpannableHolder.Privacy) {
                apColor = content.getColor();
                // Entries are appended on every call, so calling applySpannable twice lists them
                // twice.
                privacies.add((PrivacySpannableHolder.Privacy) content);
            }
        }

        // a format string takes precedence over the string resource
        if (spannableHolder.getFormat() != null) {
            // Names fill the format in content order: 'Agree to %s and %s' with an operator entry
            // followed by a privacy named 'Terms' gives the operator token, then 'and Terms'.
            text = String.format(spannableHolder.getFormat(), ((Object[])nameTags));
        } else {
            text = Res.getString(spannableHolder.getFormatRes(), nameTags);
        }
    }
}
