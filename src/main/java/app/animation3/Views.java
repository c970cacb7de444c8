package app.animation3;

import android.view.View;

/**
 * The views of an expandable panel that CollapseOnPreDraw and ExpandOnPreDraw animate: the
 * content whose height changes, the frame inside it (a FrameLayout child) that slides, the arrow
 * that turns, the collapsed and expanded views that swap, the expanded details and the footer.
 */
public class Views {
    public final View content;
    public final View frame;
    public final View arrow;
    public final View collapsedView;
    public final View expandedView;
    public final View expandedDetails;
    public final View footer;

    public Views(View content, View frame, View arrow, View collapsedView, View expandedView,
                 View expandedDetails, View footer) {
        this.content = content;
        this.frame = frame;
        this.arrow = arrow;
        this.collapsedView = collapsedView;
        this.expandedView = expandedView;
        this.expandedDetails = expandedDetails;
        this.footer = footer;
    }
}
