/*
 * Shows a compact preview of the message being replied to, above the conversation input.
 * Construction inflates the layout, then initViews styles the title, message and image views and
 * routes close and separator clicks back to the owning ConversationActivity. showReply is the main
 * entry point: it writes a title from the sender name and, based on the item's file type, shows
 * either a text line or a thumbnail. It hides the other view. Thumbnails come first from the
 * activity's cache and otherwise are built from the stored file.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.io.File;

import app.resources.ResourceIds;
import app.style.DesignConstants;
import app.util2.ClipboardUtils;

import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItemAlt;
import org.evroren.twinme.ui.baseItemActivity.DocumentItem;
import org.evroren.twinme.ui.baseItemActivity.FileDescriptorItem;
import org.evroren.twinme.ui.baseItemActivity.ImageDescriptorItem;
import org.evroren.twinme.ui.baseItemActivity.ImageItem;
import org.evroren.twinme.ui.baseItemActivity.LinkItem;
import org.evroren.twinme.ui.baseItemActivity.PeerLinkItem;
import org.evroren.twinme.ui.baseItemActivity.PeerVideoItem;
import org.evroren.twinme.ui.baseItemActivity.VideoItem;

public class ReplyView extends PercentRelativeLayout {

    /**
     * Sizes in pixels, computed once in the static block from the global design scale factors and
     * shared by every instance.
     */
    static final int titleTopMargin;
    static final int subtitleTopMargin;
    static final int imageMaxHeight;
    static final int imageMaxWidth;

    private static final int subtitleColor = Color.argb(255, 110, 110, 110);

    static {

        titleTopMargin = (int) (12 * DesignConstants.scale);
        subtitleTopMargin = (int) (6 * DesignConstants.scale);

        imageMaxHeight = (int) (90 * DesignConstants.scale);
        // Width is scaled by the horizontal factor and height by the general one, so the thumbnail
        // bound is not square on every screen.
        imageMaxWidth = (int) (90 * DesignConstants.widthScale);
    }

    private ConversationActivity mConversationActivity;

    private TextView mTitleView;
    private TextView mMessageView;
    private ImageView mImageView;
    private View mSeparatorView;

    public ReplyView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // The hosting context must be a ConversationActivity; any other context throws
        // ClassCastException here.
        mConversationActivity = (ConversationActivity) context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater initViews is not run, so the view fields stay null for the rest of
        // this view's life.
        if (layoutInflater != null) {

            // During construction the view has no parent yet, so the inflated layout is returned
            // unattached and has to be added with addView below.
            View view = layoutInflater.inflate(app.resources.PrimaryResourceIds.replyView, (ViewGroup)getParent());
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(view);

            initViews();
        }
    }

    //
    // Private Methods
    //

    private void initViews() {

        setBackgroundColor(DesignConstants.backgroundColor);

        mTitleView = (TextView) findViewById(ResourceIds.titleView);
        DesignConstants.applyTextStyle(mTitleView, DesignConstants.textStyle);
        mTitleView.setTextColor(DesignConstants.titleColor);
        // Text shrinks uniformly between 24 and 26 units of the height ratio, in 1 px steps, to
        // fit the title's bounds; the message view uses the same range.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mTitleView, (int) (24 * DesignConstants.HEIGHT_RATIO), (int) (26 * DesignConstants.HEIGHT_RATIO), 1, TypedValue.COMPLEX_UNIT_PX);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTitleView.getLayoutParams();
        layoutParams.topMargin = ReplyView.titleTopMargin;

        mMessageView = (TextView) findViewById(ResourceIds.messageView);
        DesignConstants.applyTextStyle(mMessageView, DesignConstants.textStyle);
        mMessageView.setTextColor(ReplyView.subtitleColor);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mMessageView, (int) (24 * DesignConstants.HEIGHT_RATIO), (int) (26 * DesignConstants.HEIGHT_RATIO), 1, TypedValue.COMPLEX_UNIT_PX);

        layoutParams = (ViewGroup.MarginLayoutParams) mMessageView.getLayoutParams();
        layoutParams.topMargin = ReplyView.subtitleTopMargin;

        mImageView = (ImageView) findViewById(ResourceIds.imageView);
        layoutParams = (ViewGroup.MarginLayoutParams) mImageView.getLayoutParams();
        layoutParams.topMargin = ReplyView.subtitleTopMargin;

        // Closing is handled by the activity, which owns the reply state.
        findViewById(ResourceIds.closeButton).setOnClickListener(v -> mConversationActivity.closeReply());

        mSeparatorView = findViewById(ResourceIds.separatorView);

        mSeparatorView.setBackgroundColor(DesignConstants.SEPARATOR_COLOR);
        // The separator also acts as a tap target and forwards to the activity.
        mSeparatorView.setOnClickListener(v -> mConversationActivity.onReplyViewClick());
    }

    /**
     * INVISIBLE rather than GONE keeps the separator's space, so the layout does not shift when it
     * is toggled.
     */
    public void setSeparatorVisible(boolean separatorVisible) {

        if (separatorVisible) {

            mSeparatorView.setVisibility(VISIBLE);

        } else {

            mSeparatorView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Each case casts the item to the concrete class for its file type, so an item whose type and
     * class disagree throws ClassCastException. Text-like types show mMessageView and hide
     * mImageView, and media types do the reverse. An unknown type leaves both views as they were,
     * apart from the title.
     */
    public void showReply(BaseItem item, String sender) {

        // The sender is inserted into a localized format string, so the title wording comes from
        // resources.
        mTitleView.setText(String.format(mConversationActivity.getString(app.resources.ResourceIds2.replyFormat), sender));

        switch (item.getFileType()) {

            case MESSAGE:

                // Outgoing text items are ContentTextItemAlt while incoming ones (PEER_MESSAGE)
                // are ContentTextItem, though both supply getContent.
                ContentTextItemAlt escapedMessageItem = (ContentTextItemAlt) item;
                mMessageView.setText(escapedMessageItem.getContent());
                mMessageView.setVisibility(VISIBLE);
                mImageView.setVisibility(GONE);
                break;

            case PEER_MESSAGE:

                ContentTextItem messageItem = (ContentTextItem) item;
                mMessageView.setText(messageItem.getContent());
                mMessageView.setVisibility(VISIBLE);
                mImageView.setVisibility(GONE);
                break;

            case LINK:

                LinkItem linkItem = (LinkItem) item;
                mMessageView.setText(linkItem.getText());
                mMessageView.setVisibility(VISIBLE);
                mImageView.setVisibility(GONE);
                break;

            case PEER_LINK:

                PeerLinkItem peerLinkitem = (PeerLinkItem) item;
                mMessageView.setText(peerLinkitem.getContent());
                mMessageView.setVisibility(VISIBLE);
                mImageView.setVisibility(GONE);
                break;

            // Uses the activity's cached thumbnail for the descriptor first. It falls back to
            // decoding the file under the app's files directory, scaled to at most imageMaxWidth
            // by imageMaxHeight. If both fail, the image view keeps whatever bitmap it already
            // held but is still made visible.
            case IMAGE:

                ImageDescriptorItem imageDescriptorItem = (ImageDescriptorItem) item;
                String imagePath = imageDescriptorItem.getFilePath();
                Bitmap thumbnail = mConversationActivity.getThumbnail(imageDescriptorItem.getImageDescriptor());
                if (thumbnail != null) {
                    mImageView.setImageBitmap(thumbnail);
                } else {
                    // The stored image path is relative and resolved against the app's internal
                    // files directory.
                    File file = new File(mConversationActivity.getAppContext().getFilesDir(), imagePath);
                    BitmapDrawable imageDrawable = ClipboardUtils.loadScaledDrawable(mConversationActivity, file.getPath(), ReplyView.imageMaxWidth, ReplyView.imageMaxHeight);
                    if (imageDrawable != null) {
                        mImageView.setImageBitmap(imageDrawable.getBitmap());
                    }
                }
                mMessageView.setVisibility(GONE);
                mImageView.setVisibility(VISIBLE);
                break;

            case PEER_IMAGE:

                ImageItem peerImageDescriptorItem = (ImageItem) item;
                imagePath = peerImageDescriptorItem.getFilePath();
                thumbnail = mConversationActivity.getThumbnail(peerImageDescriptorItem.getImageDescriptor());
                if (thumbnail != null) {
                    mImageView.setImageBitmap(thumbnail);
                } else {
                    File file = new File(mConversationActivity.getAppContext().getFilesDir(), imagePath);
                    BitmapDrawable imageDrawable = ClipboardUtils.loadScaledDrawable(mConversationActivity, file.getPath(), ReplyView.imageMaxWidth, ReplyView.imageMaxHeight);
                    if (imageDrawable != null) {
                        mImageView.setImageBitmap(imageDrawable.getBitmap());
                    }
                }
                mMessageView.setVisibility(GONE);
                mImageView.setVisibility(VISIBLE);
                break;

            // Videos fall back to a MINI_KIND frame extracted from the path as given, not resolved
            // against the files directory as images are.
            case VIDEO:

                VideoItem videoItem = (VideoItem) item;
                String videoPath = videoItem.getFilePath();
                thumbnail = mConversationActivity.getThumbnail(videoItem.getVideoDescriptor());

                if (thumbnail == null) {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                }

                if (thumbnail != null) {
                    BitmapDrawable videoDrawable = new BitmapDrawable(mConversationActivity.getResources(), thumbnail);
                    mImageView.setImageBitmap(videoDrawable.getBitmap());
                }
                mMessageView.setVisibility(GONE);
                mImageView.setVisibility(VISIBLE);
                break;

            case PEER_VIDEO:

                PeerVideoItem peerVideoItem = (PeerVideoItem) item;
                videoPath = peerVideoItem.getFilePath();
                thumbnail = mConversationActivity.getThumbnail(peerVideoItem.getVideoDescriptor());

                if (thumbnail == null) {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                }

                if (thumbnail != null) {
                    BitmapDrawable videoDrawable = new BitmapDrawable(mConversationActivity.getResources(), thumbnail);
                    mImageView.setImageBitmap(videoDrawable.getBitmap());
                }
                mMessageView.setVisibility(GONE);
                mImageView.setVisibility(VISIBLE);
                break;

            // Audio has no text to quote, so both directions show the same fixed label.
            case AUDIO:
            case PEER_AUDIO:

                mMessageView.setText(mConversationActivity.getResources().getString(app.resources.ResourceIds2.audioLabel));
                mMessageView.setVisibility(VISIBLE);
                mImageView.setVisibility(GONE);
                break;

            // Files are summarized by the descriptor's name only.
            case FILE:

                FileDescriptorItem fileDescriptorItem = (FileDescriptorItem) item;
                mMessageView.setText(fileDescriptorItem.getFileDescriptor().getName());
                mMessageView.setVisibility(VISIBLE);
                mImageView.setVisibility(GONE);
                break;

            case PEER_FILE:

                DocumentItem documentItem = (DocumentItem) item;
                mMessageView.setText(documentItem.getFileDescriptor().getName());
                mMessageView.setVisibility(VISIBLE);
                mImageView.setVisibility(GONE);
                break;

            default:
                break;
        }
    }
}
