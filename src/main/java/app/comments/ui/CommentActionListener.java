package app.comments.ui;

import android.view.View;

import app.comment2.CommentItem;
import app.loader.LogMessage;

@SuppressWarnings("unused")
public interface CommentActionListener {
    /**
     * Ads and comments bind through separate methods.
     */
    default void bindAd(int position, LogMessage item) {}

    default void bindItem(int position, CommentItem item) {}

    default void bindItemView(View tag, int position, LogMessage logMessage) {}

    default void unbindItem(int position, CommentItem item) {}

    /** A comment row with unseen replies asks for them. */
    void onShowMore(int position, app.comments.ui.CommentItem item);

    void onReply(int position, LogMessage item);

    /** The list's end is near: the next page of comments is wanted. */
    void onLoadMore(int position, app.comments.ui.CommentItem item);

    void onShowMenu(View view, int position, LogMessage item);
}
