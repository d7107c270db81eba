/*
 * Renders a small HTML-like markup as justified text and reports taps on links. setText stores the
 * string; parseBlocks turns regex matches, and the plain text between them, into one Word per
 * character with its colour, weight and link; updateFontMetrics fixes the line height. onMeasure
 * wraps the Words into Lines through layoutLines, and onDraw paints each line and records every
 * Word's hit box. onTouchEvent matches a short tap against those boxes and hands the link to
 * clickListener.
 */
package com.mivaria.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本视图
 *
 * <pre>
 * 支持的格式：
 * <font color='#666666'>色彩字体</font>
 * <a href='https://www.baidu.com' style='color:#ff0000'>超链接,style="color:xx"</a>
 * <a href='https://www.baidu.com'>超链接,默认颜色</a>
 * <font size='15' />修改尺寸
 * <b>加粗</b>
 * <br/>换行
 * </pre>
 */
public class AlignTextView extends View {

    /**
     * <pre>
     * 默认值：
     * 字体大小：13sp
     * padding：0dp
     * 行距系数：0.1
     * 字体颜色：#000000
     * </pre>
     */
    public AlignTextView(final Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public final void setLineSpacing(float mLineSpacing) {
        // Takes dp and stores pixels, so 4 dp at density 2.0 becomes 8 px.
        this.lineSpacing = mLineSpacing * density;
    }

    /**
     * parseBlocks runs before updateFontMetrics because a size tag may change textSize, and
     * lineHeight must be measured at the final size.
     */
    public final void init() {
        textSize = 13 * scaledDensity;
        paddingHorizontal = 0;
        paddingVertical = 0;
        lineSpacing = textSize * 0.1f;
        textColor = 0xFF000000;

        text = "";
        parseBlocks();
        updateFontMetrics();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    public void setPaddingHorizontal(float paddingHorizontal) {
        this.paddingHorizontal = paddingHorizontal * density;
    }

    public void setPaddingVertical(float paddingVertical) {
        this.paddingVertical = paddingVertical * density;
    }

    public final void setTextSize(float size) {
        // Converts sp to pixels but leaves lineHeight and lineSpacing unchanged; only
        // updateFontMetrics refreshes lineHeight.
        this.textSize = size * scaledDensity;
        paint.setTextSize(this.textSize);
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        lineTops.clear();
        // The first baseline sits textSize below the padding. With no padding, 39 px text, a 46 px
        // line height and 3.9 px spacing, the baselines fall at 39 and 88.9.
        float y = paddingVertical + textSize;
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);

            drawLine(canvas, line, y, i);

            // lineTops holds baselines and is added to after drawLine, because drawLine reads the
            // previous line's baseline at index - 1.
            lineTops.add(y);
            y += lineHeight + lineSpacing;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of the width spec is used, whatever its mode. The measured width becomes
        // the widest laid-out line, and the height comes from layoutLines.
        int W = MeasureSpec.getSize(widthMeasureSpec);
        float H = layoutLines(W);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec((int) maxLineWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) H, MeasureSpec.EXACTLY)
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchTime = System.currentTimeMillis();
                performClick();
                break;
            case MotionEvent.ACTION_UP:
                long delta = System.currentTimeMillis() - lastTouchTime;
                // Only a press lifted within 500 ms counts as a tap; longer holds never trigger a
                // link.
                if (delta <= 500) {
                    float x = event.getX();
                    float y = event.getY();
                    for (Word word : words) {
                        // Line-break Words are placed in no Line, so they never get ranges;
                        // neither do Words that have not been drawn yet.
                        if (word.xRange == null || word.yRange == null) continue;
                        if (isInRange(x, word.xRange[0], word.xRange[1])
                                && isInRange(y, word.yRange[0], word.yRange[1])) {
                            // The first hit Word with a link wins; a hit on plain text keeps
                            // searching later Words.
                            if (!TextUtils.isEmpty(word.link) && clickListener != null) {
                                clickListener.onFinished(new AlResult<>(AlResult.OK, word.link));
                                return false;
                            } else continue;
                        }
                    }
                }
                break;
        }
        // Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_UP of the
        // gesture to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setOnALabelClick(AlListener<String> listener) {
        this.clickListener = listener;
    }

    public final void setTextColor(int color) {
        this.textColor = color;
        paint.setColor(color);
    }

    public final void updateFontMetrics() {
        paint.setTextSize(textSize);
        // Metrics come from the bold face, so bold and regular lines share one height. The paint
        // stays bold until the next per-Word setTypeface.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        lineHeight = metrics.bottom - metrics.top;
    }

    /**
     * Each Word adds its width plus the line spacing, the last word included, so three 30 px words
     * with 3.33 px spacing total 100 px before padding.
     */
    public final float maxLineWidth() {
        ArrayList<Float> widths = new ArrayList<>();
        for (Line line : lines) {
            float width = paddingHorizontal * 2;
            for (Word word : line.words) {
                width += word.width + line.spacing;
            }
            widths.add(width);
        }
        // The list is never empty after layoutLines, which always adds a final line.
        return Collections.max(widths);
    }

    public final void setText(String text) {
        // Null is ignored and the old text kept. requestLayout triggers a remeasure, while
        // setContentAndRedraw also invalidates.
        if (text == null) return;
        this.text = text;
        parseBlocks();
        updateFontMetrics();
        requestLayout();
    }

    public void setContent(String text, int colorRes, float mLineSpacing, int size) {
        if (TextUtils.isEmpty(text)) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
        // Colour is set before setText because parseBlocks copies textColor into each Word; a
        // later change would not recolour Words already parsed.
        setTextColor(Res.getColor(colorRes));
        setLineSpacing(mLineSpacing);
        setTextSize(size);
        setText(text);
    }

    /**
     * True exactly when start <= value <= end. Value 5 in 0..10 compares 5 with 5; value 12
     * compares max 12 with min 10.
     */
    public boolean isInRange(float value, float start, float end) {
        float maxStart = Math.max(start, value);
        float minEnd = Math.min(value, end);
        return maxStart == minEnd;
    }

    public void setContentAndRedraw(String text, int colorRes, float mLineSpacing, int size) {
        if (TextUtils.isEmpty(text)) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
        setTextColor(Res.getColor(colorRes));
        setLineSpacing(mLineSpacing);
        setTextSize(size);
        setText(text);
        // invalidate asks for a repaint even when the new text measures to the same size.
        invalidate();
    }

    public final void drawLine(Canvas canvas, Line line, float y, int index) {
        int count = line.words.length;
        float x = paddingHorizontal;

        for (int i = 0; i < count; i++) {
            Word word = line.words[i];
            Typeface typeface = word.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            paint.setTypeface(typeface);
            paint.setColor(word.color);
            canvas.drawText(word.text, x, y, paint);

            // The hit box spans the glyph plus the gap after it. Vertically it runs from the
            // previous baseline, or 0 on the first line, down to this baseline, so boxes of
            // neighbouring Words and lines touch.
            word.xRange = new float[]{x, x + word.width + line.spacing};
            word.yRange = index == 0 ? new float[]{0, y} : new float[]{lineTops.get(index - 1), y};

            x += word.width + line.spacing;
        }
    }

    /**
     * Greedy wrap over single-character Words, measured with each Word's face and stored in
     * Word.width for drawing. A line that would overflow is closed before the overflowing Word and
     * justified; line breaks and the last line keep zero spacing.
     */
    public final float layoutLines(float totalWidth) {
        lines.clear();
        float contentWidth = totalWidth - this.paddingHorizontal * 2;
        int lineCount = 0;
        int lineStart = 0;
        float lineWidth = 0;
        for (int i = 0; i < words.size(); i++) {
            Word word = words.get(i);
            if (word.lineBreak) {
                // The break Word itself belongs to neither line: this line ends before i and the
                // next starts at i + 1.
                lines.add(createLine(lineStart, i, 0));
                lineStart = i + 1;
                lineWidth = 0;
                lineCount++;
            } else {
                if (word.bold) {
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    paint.setTypeface(Typeface.DEFAULT);
                }
                float wordWidth = paint.measureText(word.text);
                word.width = wordWidth;
                lineWidth += wordWidth;
                if (lineWidth > contentWidth) {
                    // spread the remaining width of the full line over its words
                    float spacing = (contentWidth - lineWidth + wordWidth) / (i - lineStart);
                    // With contentWidth = 100 and 30 px words, at i = 3 the width reaches 120.
                    // Spacing is (100 - 120 + 30) / 3 = 3.33, and the fourth word opens the next
                    // line.
                    lines.add(createLine(lineStart, i, spacing));
                    // The overflowing Word opens the new line, so lineWidth restarts at its width.
                    lineStart = i;
                    lineWidth = word.width;
                    lineCount++;
                }
            }
        }
        // Always added, even when empty, so lines holds at least one Line.
        lines.add(createLine(lineStart, words.size(), 0));
        // Height counts lineCount + 1 lines and the gaps between them: two 46 px lines with 3.9 px
        // spacing and no padding give 95.9 px.
        return (lineCount + 1) * lineHeight + lineSpacing * lineCount + paddingVertical * 2;
    }

    public final Line createLine(int start, int end, float spaceW) {
        Line line = new Line();
        line.words = new Word[(end - start)];
        line.spacing = spaceW;
        for (int i = start; i < end; i++) {
            line.words[i - start] = words.get(i);
        }
        return line;
    }

    /**
     * Rebuilds words from text. Each regex match becomes a Block, then the text before, between
     * and after matches becomes one plain Word per character in textColor.
     */
    public final void parseBlocks() {
        words.clear();
        Pattern pattern = Pattern.compile(PATTERN);
        List<Block> segments = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            Block segment = new Block();
            segment.raw = matcher.group(0);
            // Groups follow PATTERN's alternatives in order: 1-2 coloured font, 3-4 bold coloured
            // font, 5 bold, 6-7 link, 8-10 link with a style colour, 11 size tag. A match with
            // none of these groups is a br tag.
            if (matcher.group(1) != null) {
                // An unknown colour falls back to textColor.
                segment.color = parseColorOrDefault(matcher.group(1));
                segment.text = matcher.group(2);
            } else if (matcher.group(3) != null) {
                segment.color = parseColorOrDefault(matcher.group(3));
                segment.text = matcher.group(4);
                segment.bold = true;
            } else if (matcher.group(5) != null) {
                segment.text = matcher.group(5);
                segment.bold = true;
                segment.color = this.textColor;
            } else if (matcher.group(6) != null) {
                segment.href = matcher.group(6);
                segment.text = matcher.group(7);
                segment.color = this.textColor;
            } else if (matcher.group(8) != null) {
                segment.href = matcher.group(8);
                segment.color = parseColorOrDefault(matcher.group(9));
                segment.text = matcher.group(10);
            } else if (matcher.group(11) != null) {
                float textSize = 13;
                try {
                    textSize = Float.parseFloat(matcher.group(11));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Changes the size of the whole view, not just the text that follows, and leaves
                // an empty Word in place of the tag.
                setTextSize(textSize);
                segment.text = "";
            } else {
                segment.text = "enter";
            }
            segments.add(segment);
        }

        int last = 0;
        for (Block segment : segments) {
            // Matches arrive in text order, so searching from last finds this match's position,
            // and everything before it is plain text.
            int index = text.indexOf(segment.raw, last);
            while (last < index) {
                Word word = new Word(this.textColor);
                word.text = String.valueOf(text.charAt(last));
                words.add(word);
                last++;
            }

            if (segment.text.isEmpty()) {
                Word word = new Word(this.textColor);
                word.text = "";
                words.add(word);
            } else if (segment.text.equals("enter")) {
                Word word = new Word(this.textColor);
                word.text = "";
                word.lineBreak = true;
                words.add(word);
            } else {
                char[] arr = segment.text.toCharArray();
                for (char cha : arr) {
                    String ch = String.valueOf(cha);
                    Word word = new Word(this.textColor);
                    word.text = ch;
                    word.color = segment.color;
                    word.bold = segment.bold;
                    word.link = segment.href;
                    words.add(word);
                }
            }

            last = index + segment.raw.length();
        }

        while (last < text.length()) {
            Word word = new Word(this.textColor);
            word.text = String.valueOf(text.charAt(last));
            words.add(word);
            last++;
        }
    }

    private int parseColorOrDefault(String value) {
        // A trailing semicolon, as in style='color:#ff0000;', is removed first; anything
        // Color.parseColor rejects falls back to the current textColor.
        String color = value.endsWith(";") ? value.substring(0, value.length() - 1) : value;
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return this.textColor;
        }
    }

    public String text = "";
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG| Paint.DITHER_FLAG);
    /**
     * Baselines of the drawn lines, which drawLine reads to build hit boxes.
     */
    public final ArrayList<Float> lineTops = new ArrayList<>();
    public final List<Line> lines = new ArrayList<>();
    public final List<Word> words = new ArrayList<>();
    public float paddingHorizontal;
    public float paddingVertical;
    public float lineSpacing;
    public float textSize;
    public int textColor;
    public float lineHeight;
    public final float scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
            getResources().getDisplayMetrics());
    public final float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
            getResources().getDisplayMetrics());
    public AlListener<String> clickListener;
    public long lastTouchTime;

    /**
     * Tag contents must contain no whitespace. A tag whose content has a space does not match, and
     * its markup is drawn as plain characters.
     */
    public static final String PATTERN =
            "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>"
                    + "|<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>"
                    + "|<b\\s*?>(\\S*?)</b\\s*?>"
                    + "|<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>"
                    + "|<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>"
                    + "|<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>"
                    + "|<br\\s*?/\\s*?>";

    public static class Word {
        public String text;
        public String link;
        public float[] xRange;
        public float[] yRange;
        public float width;
        public int color;
        public boolean bold;
        public boolean lineBreak;

        public Word(int color) {
            this.color = color;
        }
    }

    public static class Line {
        public Word[] words;
        public float spacing;

        private Line() {
        }
    }

    public static class Block {
        public String raw;
        public String text;
        public int color;
        public boolean bold;
        public String href;

        private Block() {
        }
    }
}
