/*
 * Fills its screen in two steps. onCreate sets up the layout and title, checks the id extra and
 * starts an asynchronous contact load. onRoomLoaded then writes the invitation link on the UI
 * thread. Missing or unusable input closes the screen instead.
 */
package org.evroren.twinme.ui.rooms;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ParsedUri;
import org.evroren.twinme.ui.TwinmeBaseActivity;

import app.model.Group;
import app.style.DesignConstants;
import app.util.AppUtils;

/**
 * The room's invitation: the room's name (RoomName extra) and the invitation link to the room's
 * twincode, for the room named by the ContactId extra.
 */
public class InvitationRoomActivity extends TwinmeBaseActivity {

    private TextView linkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.invitation_room_activity);
        setupDefaultToolbar(R.id.invitation_room_activity_toolbar);
        showBackButton(true);
        setTitle(getIntent().getStringExtra("org.evroren.device.android.twinme.RoomName"));
        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        linkView = findViewById(R.id.invitation_room_activity_link_view);
        linkView.setTextColor(DesignConstants.TEXT_COLOR);

        // An id that does not parse gives null, and the screen closes before anything is loaded.
        UUID roomId = AppUtils.parseUuidStrict(getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId"));
        if (roomId == null) {
            finish();
            return;
        }
        getTwinmeContext().loadContact(roomId, (result, room) -> runOnUiThread(() -> onRoomLoaded(room)));
    }

    private void onRoomLoaded(@Nullable Group room) {

        // A room that could not be loaded, or that has no peer outbound twincode to link to, also
        // closes the screen.
        if (room == null || room.getPeerTwincodeOutboundId() == null) {
            finish();
            return;
        }
        // The link is the invitation ParsedUri built from that twincode, shown in its string form.
        linkView.setText(new ParsedUri(ParsedUri.Kind.Invitation, room.getPeerTwincodeOutboundId()).toString());
    }
}
