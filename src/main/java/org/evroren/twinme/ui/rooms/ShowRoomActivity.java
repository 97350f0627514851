package org.evroren.twinme.ui.rooms;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ImageService;
import org.evroren.twinme.ui.TwinmeBaseActivity;

import app.model.Group;
import app.style.DesignConstants;
import app.util.AppUtils;

/**
 * A room: a contact whose peer is a room. It shows the room's name and avatar; the room named by
 * the ContactId extra is loaded from the app context, and the screen closes when there is none.
 * Its admin entry opens the room's administration.
 */
public class ShowRoomActivity extends TwinmeBaseActivity {

    private ImageView avatarView;
    private TextView nameView;
    private UUID roomId;

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();

        roomId = AppUtils.parseUuidStrict(getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId"));
        if (roomId == null) {
            finish();
            return;
        }

        findViewById(R.id.show_room_activity_admin_view).setOnClickListener(v ->
                startActivityWithId(AdminRoomActivity.class, "org.evroren.device.android.twinme.ContactId", roomId));
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Loaded again on return, so changes made by the room's administration show.
        if (roomId != null) {
            getTwinmeContext().loadContact(roomId, (result, room) -> runOnUiThread(() -> onRoomLoaded(room)));
        }
    }

    //
    // Private methods
    //

    private void setupViews() {

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.show_room_activity);
        setStatusBarColor(DesignConstants.MAIN_COLOR);
        setupDefaultToolbar(R.id.show_room_activity_toolbar);
        showBackButton(true);

        findViewById(R.id.show_room_activity_layout).setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        avatarView = findViewById(R.id.show_room_activity_avatar_view);
        avatarView.setImageBitmap(getTwinmeApplication().getDefaultGroupAvatar());
        nameView = findViewById(R.id.show_room_activity_name_view);
        nameView.setTextColor(DesignConstants.TEXT_COLOR);
    }

    private void onRoomLoaded(@Nullable Group room) {

        if (isActivityClosing()) {
            return;
        }
        if (room == null) {
            finish();
            return;
        }

        nameView.setText(room.getName());
        if (room.getAvatarId() != null) {
            getTwinmeContext().getImageService().loadImage(room.getAvatarId(), ImageService.Kind.NORMAL,
                    (status, avatar) -> runOnUiThread(() -> onAvatarLoaded(avatar)));
        }
    }

    private void onAvatarLoaded(@Nullable Bitmap avatar) {

        if (avatar != null && !isActivityClosing()) {
            avatarView.setImageBitmap(avatar);
        }
    }
}
