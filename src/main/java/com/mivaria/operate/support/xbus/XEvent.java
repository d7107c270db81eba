package com.mivaria.operate.support.xbus;

import android.text.TextUtils;

/**
 * XEvent
 */
public abstract class XEvent {
    /**
     * Set an ID to identify this message as unique/pre defined only.
     */
    protected int what = -1;
    /**
     * An arbitrary object to send to the event recipient, set with {@link #data(Object)}.
     */
    protected Object data;
    /**
     * priority of this event
     */
    protected int priority = -1;
    /**
     * The schedule timestamp
     */
    protected long when;
    /**
     * next event
     */
    XEvent next;
    /**
     * id of function of receiving
     */
    String target;
    /**
     * id of send function
     */
    String source;
    /**
     * tag
     */
    public final XEventTag tag;
    /**
     * tag mapping
     */
    public final int id;


    /**
     * The id is cached once and equals tag.id().
     */
    public XEvent(XEventTag tag) {
        this.tag = tag;
        this.id = tag.segmentId + tag.offsetId;
    }

    /**
     * The segment comes from the concrete runtime class. For example, a class allocated segment
     * 1100 with offset 3 gives id 1103.
     */
    public XEvent(int offsetId) {
        this.tag = new XEventTag(this.getClass(), offsetId);
        this.id = tag.segmentId + tag.offsetId;
    }

    public Object data() {
        return data;
    }

    public XEvent next() {
        return next;
    }

    public int priority() {
        return priority;
    }

    public String source() {
        return source;
    }

    /**
     * Stored on the tag, so the change also applies to every other event sharing this XEventTag
     * instance.
     */
    public XEvent sticky(boolean sticky) {
        this.tag.sticky(sticky);
        return this;
    }

    /**
     * return sticky,  indicating whether this event is sticky.
     *
     * @return {@link Boolean#TRUE} if so
     */
    public boolean sticky() {
        return tag.sticky;
    }

    public String target() {
        return target;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("XEvent{id=").append(id);
        // The defaults -1 and 0 mean "unset", and those fields are left out of the text.
        if (what > -1) {
            sb.append(", what=").append(what);
        }
        if (!TextUtils.isEmpty(target)) {
            sb.append(", target='").append(target).append('\'');
        }
        if (!TextUtils.isEmpty(source)) {
            sb.append(", source='").append(source).append('\'');
        }
        if (priority > -1) {
            sb.append(", priority=").append(priority);
        }
        if (when > 0) {
            sb.append(", when=").append(when);
        }
        if (tag.sticky) {
            sb.append(", sticky=").append(tag.sticky);
        }
        if (null != data) {
            sb.append(", data=").append(data);
        }
        if (null != next) {
            // Only the id of next is printed, so a long chain is never walked.
            sb.append(", next=").append(next.id);
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Return identification of message
     *
     * @return {@link #what}
     */
    public int what() {
        return what;
    }

    /**
     * return when of message
     *
     * @return {@link #when}
     */
    public long when() {
        return when;
    }

    public XEvent data(Object obj) {
        this.data = obj;
        return this;
    }

    public XEvent next(XEvent next) {
        this.next = next;
        return this;
    }

    public XEvent priority(int priority) {
        this.priority = priority;
        return this;
    }

    public XEvent source(String source) {
        this.source = source;
        return this;
    }

    public XEvent target(String target) {
        this.target = target;
        return this;
    }

    public XEvent what(int what) {
        this.what = what;
        return this;
    }

    public XEvent when(long when) {
        this.when = when;
        return this;
    }
}
