// Stand-in for com.html.builder.core.HtmlBuilder (a small HTML-building library no registry serves).
// Written from DailyNewsDIalogActivity's calls: it builds the <font color="#rrggbb">...</font> and
// <a>...</a> markup that Html.fromHtml shows.
package com.html.builder.core;

import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();
    private final Deque<String> openTags = new ArrayDeque<>();
    private boolean startTagOpen = false;

    public HtmlBuilder openFont() {
        return startTag("font");
    }

    public HtmlBuilder openLink() {
        return startTag("a");
    }

    /** A font tag inside the tag opened before it. */
    public HtmlBuilder font() {
        return startTag("font");
    }

    public HtmlBuilder color(int color) {
        html.append(String.format(" color=\"#%06x\"", color & 0xFFFFFF));
        return this;
    }

    public HtmlBuilder text(String text) {
        endStartTag();
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    /** Closes every tag opened since the last close, innermost first. */
    public HtmlBuilder close() {
        endStartTag();
        while (!openTags.isEmpty()) {
            html.append("</").append(openTags.pop()).append('>');
        }
        return this;
    }

    public HtmlBuilder append(String markup) {
        endStartTag();
        html.append(markup);
        return this;
    }

    private HtmlBuilder startTag(String tag) {
        endStartTag();
        html.append('<').append(tag);
        openTags.push(tag);
        startTagOpen = true;
        return this;
    }

    private void endStartTag() {
        if (startTagOpen) {
            html.append('>');
            startTagOpen = false;
        }
    }

    @Override
    public String toString() {
        return html.toString();
    }
}
