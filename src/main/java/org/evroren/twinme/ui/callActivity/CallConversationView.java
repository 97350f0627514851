/*
 * A chat panel shown during a call: it inflates its layout, sizes and styles the input row and
 * buttons by the DesignConstants ratios, and keeps a list of conversation items that a
 * RecyclerView shows through CallConversationAdapter. Incoming descriptors go through
 * addDescriptor into addItem, which inserts date headers and adjusts the corners of neighbouring
 * items. refresh then notifies the adapter and scrolls to the last entry. setup has to run before
 * refresh, a forced-scroll addDescriptor, or a send or save click, because those use the adapter
 * and listener it assigns.
 */
package org.evroren.twinme.ui.callActivity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.style.DesignConstants;

import org.evroren.evroren.ConversationService;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItemAlt;
import org.evroren.twinme.ui.baseItemActivity.HeaderItem;

public class CallConversationView extends PercentRelativeLayout {
    //
    // Interface: CallConversationListener
    //

    public interface CallConversationListener {

        /**
         * Receives the field's text untrimmed; blank input never reaches it.
         */
        void onSendMessage(@NonNull String text);

        /**
         * Called when the save view is tapped, before the keyboard is hidden.
         */
        void onSave();
    }

    //
    // Private Fields
    //

    private static final int strokeColor = Color.rgb(151, 151, 151);

    private static final int backgroundColor = Color.rgb(60, 60, 60);

    private RecyclerView recyclerView;
    @Nullable
    private CallConversationAdapter adapter;
    /**
     * Holds header items and message items in display order; setup hands this same list to the
     * adapter, so additions show only after refresh notifies it.
     */
    private final ArrayList items = new ArrayList<>();
    private EditText messageEditText;
    private View sendButton;

    @Nullable
    private CallConversationListener listener;

    public CallConversationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view and attaches at once, so initViews can find the children by id
        // right after.
        inflater.inflate(PrimaryResourceIds.call_conversation_view, this, true);

        initViews();
    }

    /**
     * Falls back to an empty string when the field has no text, so callers can trim without a null
     * check.
     */
    private String getSendText() {
        String result = "";
        Editable text = messageEditText.getText();
        if (text != null) {
            result = text.toString();
        }

        return result;
    }

    /**
     * The first item in an empty list gets a header only when it is a peer item: a peer item gives
     * two entries, an own item gives one.
     */
    private void addItem(@NonNull BaseItem item, String gregorianDate) {
        if (this.items.isEmpty()) {
            if (item.isPeerItem()) {
                HeaderItem itemDecoration = new HeaderItem(0L, gregorianDate);
                this.items.add(itemDecoration);
            }
            this.items.add(item);
        } else {
            BaseItem previousItem = (BaseItem) this.items.get(this.items.size() - 1);
            // Update the previous item according to the kind of the new one
            if (previousItem != null) {
                if (!item.isPeerItem()) {
                    if (!previousItem.isPeerItem()) {
                        previousItem.updateCorners(-37);
                        item.updateCorners(-19);
                    } else {
                        previousItem.addCorners(40);
                        previousItem.addCorners(36);
                    }

                } else if (!previousItem.isPeerItem()) {
                    previousItem.addCorners(36);
                    previousItem.addCorners(33);
                } else {
                    previousItem.updateCorners(-41);
                    item.updateCorners(-18);
                }
            }

            // A header goes before a peer item whenever the speaker changes: after an own item, or
            // after a peer item whose senderId differs. Consecutive messages from one peer share a
            // single header.
            if (item.isPeerItem() && previousItem != null && (!previousItem.isPeerItem() || !previousItem.getDescriptorId().senderId.equals(item.getDescriptorId().senderId))) {
                HeaderItem itemDecoration = new HeaderItem(0L, gregorianDate);
                this.items.add(itemDecoration);
            }
            this.items.add(item);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.messageEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // Both calls use the edit text's window token, so the keyboard is closed for the
            // window that holds the field.
            inputManager.hideSoftInputFromWindow(this.messageEditText.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(this.messageEditText.getWindowToken(), 0);
        }
    }

    private void initViews() {

        View callGradient = findViewById(ResourceIds.call_conversation_container);
        // A 14 dp corner radius, converted to pixels with the system display density.
        float radius = 14f * Resources.getSystem().getDisplayMetrics().density;
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shapeDrawable.getPaint().setColor(backgroundColor);
        callGradient.setBackground(shapeDrawable);

        View messageLayout = findViewById(ResourceIds.call_conversation_message_layout);
        // The message row is 80 units tall scaled by HEIGHT_RATIO; the send button and its circle
        // use the same 80 so they line up with the row.
        messageLayout.getLayoutParams().height = (int) (DesignConstants.HEIGHT_RATIO * 80f);

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) messageLayout.getLayoutParams();
        marginLayoutParams.topMargin = (int) (10f * DesignConstants.HEIGHT_RATIO);
        marginLayoutParams.bottomMargin = (int) (20f * DesignConstants.HEIGHT_RATIO);

        messageEditText = findViewById(ResourceIds.call_conversation_edit_text);
        DesignConstants.updateTextFont(messageEditText, DesignConstants.TEXT_FONT);
        messageEditText.setTextColor(Color.WHITE);
        messageEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) this.messageEditText.getLayoutParams();
        marginLayoutParams.leftMargin = (int) (20f * DesignConstants.WIDTH_RATIO);

        // Half the row height makes the field's ends fully round; for example, with a ratio of 1.5
        // the row is 120 px and the radius is 60 px.
        float borderRadius = 0.5f * (80f * DesignConstants.HEIGHT_RATIO);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Transparent fill with a 3 px grey outline, so only the border of the field is drawn.
        gradientDrawable.setColor(0);
        gradientDrawable.setCornerRadius(borderRadius);
        gradientDrawable.setStroke(3, strokeColor);
        messageEditText.setBackground(gradientDrawable);

        int horizontalPadding = (int) (32f * DesignConstants.WIDTH_RATIO);
        int verticalPadding = (int) (20f * DesignConstants.HEIGHT_RATIO);

        messageEditText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Tapping the field brings the latest message into view while the keyboard opens.
        messageEditText.setOnClickListener(v -> scrollToBottom());

        messageEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

                // Runs after every edit, including the clear in sendMessage, so the send button's
                // alpha always tracks the current text.
                updateSendButton();
            }
        });

        sendButton = findViewById(ResourceIds.call_conversation_send_view);
        sendButton.setOnClickListener(v -> sendMessage());
        sendButton.getLayoutParams().height = (int) (DesignConstants.HEIGHT_RATIO * 80f);

        View circleView = findViewById(ResourceIds.call_conversation_send_round_view);
        circleView.getLayoutParams().width = (int) (80.0F * DesignConstants.HEIGHT_RATIO);
        circleView.getLayoutParams().height = (int) (80.0F * DesignConstants.HEIGHT_RATIO);

        // Reuses the half-height radius on a square of the same height, which draws the send
        // background as a circle.
        float[] circleRadii = new float[] {borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius};
        shapeDrawable = new ShapeDrawable(new RoundRectShape(circleRadii, null, null));
        shapeDrawable.getPaint().setColor(DesignConstants.getMainColor());
        circleView.setBackground(shapeDrawable);

        ImageView sendImageView = (ImageView) findViewById(ResourceIds.call_conversation_send_image);
        sendImageView.setColorFilter(-1);
        sendImageView.getLayoutParams().height = (int) (DesignConstants.HEIGHT_RATIO * 30f);

        View saveButton = findViewById(ResourceIds.call_conversation_save_view);
        // The save view goes through onSendAction, which calls onSave on the listener.
        saveButton.setOnClickListener(view -> onSendAction());
        saveButton.getLayoutParams().height = (int) (DesignConstants.HEIGHT_RATIO * 52f);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) saveButton.getLayoutParams();
        marginLayoutParams.topMargin = (int) (DesignConstants.HEIGHT_RATIO * 24f);
        marginLayoutParams.rightMargin = (int) (DesignConstants.WIDTH_RATIO * 12f);
    }

    /**
     * The listener is called first, and the keyboard is then closed and the list scrolled to its
     * end.
     */
    private void onSendAction() {

        this.listener.onSave();
        hideKeyboard();
        scrollToBottom();
    }

    private void sendMessage() {

        String sendText = getSendText();
        // Whitespace-only input is ignored. Clearing the field afterwards fires the TextWatcher,
        // which dims the send button back to half alpha.
        if (!sendText.trim().isEmpty()) {
            this.listener.onSendMessage(this.messageEditText.getText().toString());
            this.messageEditText.setText("");
        }
    }

    private void scrollToBottom() {

        // recyclerView is null until setup, so calls made before it do nothing.
        if (recyclerView != null) {
            this.recyclerView.scrollToPosition(this.items.size() - 1);
        }
    }

    private void updateSendButton() {

        String sendText = this.getSendText();
        // The button stays clickable either way; only its opacity is 1.0 for non-blank text and
        // 0.5 for blank text.
        if (!sendText.trim().isEmpty()) {
            this.sendButton.setAlpha(1.0F);
        } else {
            this.sendButton.setAlpha(0.5F);
        }
    }

    /**
     * Only ObjectDescriptor values are shown; any other descriptor is dropped. fromSender picks
     * ContentTextItemAlt over ContentTextItem. Without forceScrollToBottom the item is added but
     * the adapter is not told, so the caller must call refresh later.
     */
    public void addDescriptor(@NonNull ConversationService.Descriptor descriptor, boolean fromSender, boolean forceScrollToBottom, String gregorianDate) {

        if (descriptor instanceof ConversationService.ObjectDescriptor) {
            ConversationService.ObjectDescriptor objectDescriptor = (ConversationService.ObjectDescriptor) descriptor;
            if (fromSender) {
                ContentTextItemAlt item = new ContentTextItemAlt(objectDescriptor, null);
                this.addItem(item, gregorianDate);
            } else {
                ContentTextItem item = new ContentTextItem(objectDescriptor, null);
                this.addItem(item, gregorianDate);
            }
            if (forceScrollToBottom) {
                this.refresh();
            }
        }
    }

    public boolean hasItems() {
        // Header items count too, so this is true once anything has been added.
        return !this.items.isEmpty();
    }

    public void setup(CallConversationListener callConversationListener, CallActivity activity) {
        this.listener = callConversationListener;
        this.recyclerView = (RecyclerView) this.findViewById(ResourceIds.call_conversation_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps a short conversation anchored to the bottom next to the
        // input row.
        layoutManager.setStackFromEnd(true);
        this.recyclerView.setLayoutManager(layoutManager);
        this.adapter = new CallConversationAdapter(activity, this.items);
        this.adapter.setHasStableIds(true);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setItemViewCacheSize(32);
        // With no item animator, a full notifyDataSetChanged redraws without animating every row.
        this.recyclerView.setItemAnimator(null);
    }

    public void refresh() {
        // Rebinds the whole list, because addItem can change earlier items' corners as well as
        // append new entries, and then moves to the last entry.
        this.adapter.notifyDataSetChanged();
        this.scrollToBottom();
    }
}
