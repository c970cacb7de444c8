package app.comments.ui;

import android.view.View;

import app.comment2.CommentItem;
import app.loader.LogMessage;

@SuppressWarnings("unused")
public interface CommentActionListener {
    /**
     * Ads and comments bind through separate methods.
     */
    void bindAd(int position, LogMessage item);

    void bindItem(int position, CommentItem item);

    void bindItemView(View tag, int position, LogMessage logMessage);

    void unbindItem(int position, CommentItem item);
}
