/*
 * Lists six fixed rows whose state lives in SettingsRoomActivity. Each bind reads the current mode
 * from the activity, and every change goes back through it: switches through updateOption with the
 * row position as id, the two mode rows through the listener. Rows 0, 2 and 3 use their own view
 * type, so they always get a Switch holder. Once the activity's state changes, refresh rebinds
 * every row to show it.
 */
package org.evroren.twinme.ui.rooms;

import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;

import app.model.ConversationConfig;
import app.style.DesignConstants;

/**
 * The rows of the room settings: invite (public or admin), a calls title, audio and video calls
 * (the ids SettingsRoomActivity.updateOption takes), then the notify mode and the chat mode, each
 * switched to the next value by a tap.
 */
public class RoomSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface SettingsChangeListener {

        void onSoundModeChanged(ConversationConfig.NotifyMode soundMode);

        void onChatChannelChanged(@NonNull ConversationConfig.ChatMode chatChannel);
    }

    /**
     * Must match the positions handled in onBindViewHolder; the default branch there serves row 5.
     */
    private static final int ROW_COUNT = 6;

    @NonNull
    private final SettingsRoomActivity activity;
    @NonNull
    private final SettingsChangeListener listener;

    public RoomSettingsAdapter(@NonNull SettingsRoomActivity activity, @NonNull SettingsChangeListener listener) {

        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Rebinds all rows so they read the activity's modes again.
     */
    public void refresh() {

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {

        // View type 1 marks a switch row; e.g. position 3 gives 1 and position 4 gives 0.
        return position == 0 || position == 2 || position == 3 ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Switch extends TextView, so both kinds are handled as TextView below.
        TextView view = viewType == 1 ? new Switch(parent.getContext()) : new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setPadding(DesignConstants.TOOLBAR_TEXT_PADDING, DesignConstants.TOOLBAR_TEXT_PADDING, DesignConstants.TOOLBAR_TEXT_PADDING, DesignConstants.TOOLBAR_TEXT_PADDING);
        view.setTextColor(DesignConstants.TEXT_COLOR);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        TextView view = (TextView) holder.itemView;
        // Clears a tap handler left from an earlier bind, since only rows 4 and 5 set one.
        view.setOnClickListener(null);
        switch (position) {
            case 0:
                bindSwitch(view, 0, R.string.room_settings_invite_public, activity.getInviteMode() == ConversationConfig.InviteMode.INVITE_PUBLIC);
                break;
            case 1:
                view.setText(R.string.room_settings_calls);
                break;
            case 2:
                // Audio shows on unless calls are disabled, and video only in CALL_VIDEO, so the
                // single call mode drives both switches.
                bindSwitch(view, 2, R.string.room_settings_audio_call, activity.getCallMode() != ConversationConfig.CallMode.CALL_DISABLED);
                break;
            case 3:
                bindSwitch(view, 3, R.string.room_settings_video_call, activity.getCallMode() == ConversationConfig.CallMode.CALL_VIDEO);
                break;
            case 4:
                ConversationConfig.NotifyMode[] notifyModes = ConversationConfig.NotifyMode.values();
                view.setText(activity.getString(R.string.room_settings_notify_mode, activity.getSoundMode().name()));
                // A tap moves to the next notify mode and wraps after the last; with three values,
                // ordinal 2 gives (2 + 1) % 3 = 0. The row's text changes only when it is bound
                // again.
                view.setOnClickListener(v -> listener.onSoundModeChanged(notifyModes[(activity.getSoundMode().ordinal() + 1) % notifyModes.length]));
                break;
            default:
                ConversationConfig.ChatMode[] chatModes = ConversationConfig.ChatMode.values();
                view.setText(activity.getString(R.string.room_settings_chat_mode, activity.getChatChannel().name()));
                // The chat mode wraps around the same way.
                view.setOnClickListener(v -> listener.onChatChannelChanged(chatModes[(activity.getChatChannel().ordinal() + 1) % chatModes.length]));
                break;
        }
    }

    @Override
    public int getItemCount() {

        return ROW_COUNT;
    }

    private void bindSwitch(@NonNull TextView view, int itemId, int titleId, boolean checked) {

        Switch switchView = (Switch) view;
        // The listener is removed before setChecked so that setting the bound state does not call
        // updateOption; it is attached again afterwards.
        switchView.setOnCheckedChangeListener(null);
        switchView.setText(titleId);
        switchView.setChecked(checked);
        // itemId is the row position, which is the id SettingsRoomActivity.updateOption receives.
        switchView.setOnCheckedChangeListener((button, isChecked) -> activity.updateOption(itemId, isChecked));
    }
}
