package org.evroren.twinme.ui.contacts;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.TwinmeBaseActivity;

import app.contacts.ShowContactService;
import app.model.Group;
import app.model.TrustLevel;
import app.style.DesignConstants;
import app.util.AppUtils;

/**
 * The authenticated relation with a contact (extra ContactId): the contact and how far its
 * identity is trusted.
 */
public class AuthentifiedRelationActivity extends TwinmeBaseActivity implements ShowContactService.ShowContactListener {

    private ShowContactService presenter;
    private ImageView avatarView;
    private TextView nameView;
    private TextView trustLevelView;

    //
    // Implement ShowContactService.ShowContactListener methods
    //

    @Override
    public void onContactLoaded(@NonNull Group contact, @Nullable Bitmap avatar) {

        onContactChanged(contact, avatar);
    }

    @Override
    public void onContactChanged(@NonNull Group contact, @Nullable Bitmap avatar) {

        nameView.setText(contact.getName());
        onAvatar(avatar);
        // Only an authenticated relation (LEVEL_4) is verified.
        trustLevelView.setText(contact.getTrustLevel() == TrustLevel.LEVEL_4 ? R.string.authenticateVerified : R.string.certifyNotDone);
    }

    @Override
    public void onAvatar(@Nullable Bitmap avatar) {

        avatarView.setImageBitmap(avatar != null ? avatar : getAppState().getDefaultAvatar());
    }

    @Override
    public void onUnavailable() {

        finish();
    }

    @Override
    public void onContactRemoved(@NonNull UUID contactId) {

        finish();
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.authentified_relation_activity);
        setupDefaultToolbar(R.id.authentified_relation_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.authentified_relation_activity_title));

        avatarView = findViewById(R.id.authentified_relation_activity_avatar_view);
        nameView = findViewById(R.id.authentified_relation_activity_name_view);
        nameView.setTextColor(DesignConstants.textColor);
        trustLevelView = findViewById(R.id.authentified_relation_activity_trust_level_view);
        trustLevelView.setTextColor(DesignConstants.textColor);

        UUID contactId = AppUtils.parseUuidStrict(getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId"));
        if (contactId == null) {
            finish();
            return;
        }

        presenter = new ShowContactService(this, getTwinmeContext(), this, contactId);
    }

    @Override
    protected void onDestroy() {

        if (presenter != null) {
            presenter.onDestroy();
        }

        super.onDestroy();
    }
}
