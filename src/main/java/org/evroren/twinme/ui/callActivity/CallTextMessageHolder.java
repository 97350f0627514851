/*
 * Shows one text message sent by the local user during a call as a bubble in the main colour, with
 * white text and link colour and an end-side margin. When the view is set up it adds
 * copy-on-long-press and link handling. A link with the invitation authority opens
 * AcceptInvitationActivity, and any other link is offered to ACTION_VIEW handlers, with a missing
 * handler ignored. Each bind sets the text and adds links, applies the corner radii, and switches
 * between the normal bubble and an emoji-only look. It then adjusts the vertical margins from the
 * item's corner flags.
 */
package org.evroren.twinme.ui.callActivity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.style.DesignConstants;
import app.util2.ClipboardUtils;

import org.evroren.twinme.ui.AcceptInvitationActivity;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItemAlt;

public class CallTextMessageHolder extends CallItemHolder {

    CallTextMessageHolder(CallActivity callActivity, View rootView) {

        super(callActivity, rootView);

        containerView = rootView.findViewById(ResourceIds.message_item_container);
        textView = rootView.findViewById(ResourceIds.message_item_text);
        textView.setPadding(HORIZONTAL_PADDING, VERTICAL_PADDING, HORIZONTAL_PADDING, VERTICAL_PADDING);
        DesignConstants.setFont(textView, DesignConstants.TEXT_FONT);
        textView.setLinkTextColor(Color.WHITE);
        textView.setTextColor(Color.WHITE);
        textView.setMaxWidth(MAX_TEXT_WIDTH);
        textView.setOnLongClickListener(v -> {

            String input = CallTextMessageHolder.this.textView.getText().toString();
            // This copies the text as displayed, without link spans, and shows a toast. Returning
            // false leaves the long press unconsumed.
            ClipboardUtils.copyToClipboard(callActivity, input);

            Toast.makeText(callActivity, ResourceIds2.message_copied, Toast.LENGTH_SHORT).show();

            return false;
        });

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        layoutParams.rightMargin = SIDE_MARGIN;
        layoutParams.setMarginEnd(SIDE_MARGIN);

        bubbleDrawable = new GradientDrawable();
        // Mutating first keeps the colour and radius changes made in bind local to this bubble.
        bubbleDrawable.mutate();
        bubbleDrawable.setColor(DesignConstants.getMainColor());
        bubbleDrawable.setShape(GradientDrawable.RECTANGLE);
        textView.setBackground(bubbleDrawable);

        textView.setMovementMethod(new CallItemHolder.LinkClickMovement() {
            @Override
            public void onLinkClick(String uri) {

                Uri uriLink = Uri.parse(uri);

                // Invitation links are handled by AcceptInvitationActivity.
                if ("invite.messenger.example".equals(uriLink.getAuthority())) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uriLink);
                    intent.setClass(callActivity, AcceptInvitationActivity.class);
                    callActivity.startActivity(intent);
                    callActivity.overridePendingTransition(0, 0);
                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uriLink);
                    try {
                        callActivity.startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        // No handler for this link; the tap is ignored.
                    }
                }
            }

            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                return super.onTouchEvent(widget, buffer, event);
            }
        });
    }

    private void updateMargins() {

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();

        // This holder tests bits 2 and 4 of corners, while the peer holder tests 0x10 and 0x20.
        // For example, corners 6 gives both group margins, and corners 2 gives the group top
        // margin with BOTTOM_MARGIN.
        int topMargin = (corners & 2) == 0 ? TOP_MARGIN : GROUP_TOP_MARGIN;
        int bottomMargin = (corners & 4) == 0 ? BOTTOM_MARGIN : GROUP_BOTTOM_MARGIN;

        // setLayoutParams is called only when a margin differs, so rebinding with the same flags
        // does not request a new layout.
        if (topMargin != layoutParams.topMargin || bottomMargin != layoutParams.bottomMargin) {
            layoutParams.topMargin = topMargin;
            layoutParams.bottomMargin = bottomMargin;
            containerView.setLayoutParams(layoutParams);
        }
    }

    public void bind(BaseItem item) {

        // corners is stored first because updateMargins, at the end of bind, reads it.
        corners = item.getCorners();

        ContentTextItemAlt contentTextItem = (ContentTextItemAlt) item;
        textView.setText(ClipboardUtils.formatText(contentTextItem.getContent(), 0));
        // Any exception thrown while adding links is caught, so the message still shows as plain
        // text.
        try {
            Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            Linkify.addLinks(textView, ClipboardUtils.LINK_PATTERN, null, null, null);

        } catch (Exception exception) {
        }

        float[] radii = getCornerRadii();
        bubbleDrawable.setCornerRadii(radii);

        int emojis = getEmojiCount(contentTextItem.getContent());
        // Both branches set the typeface or font, padding and bubble colour, so a reused holder
        // carries nothing over from the previous message. In the emoji branch the typeface and
        // pixel size are applied separately from the emoji font for the given count.
        if (emojis == 0) {
            DesignConstants.setFont(textView, DesignConstants.TEXT_FONT);
            textView.setPadding(HORIZONTAL_PADDING, VERTICAL_PADDING, HORIZONTAL_PADDING, VERTICAL_PADDING);
            bubbleDrawable.setColor(DesignConstants.getMainColor());

        } else {
            textView.setTypeface(DesignConstants.getEmojiFont(emojis).typeface);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.getEmojiFont(emojis).size);
            bubbleDrawable.setColor(Color.TRANSPARENT);
            textView.setPadding(0, 0, 0, 0);
        }

        updateMargins();
    }
}
