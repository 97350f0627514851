/*
 * Runs a two-step request chain whose answers come to one observer and are matched by request id.
 * onCreate registers the observer and looks up the profile; onProfileLoaded asks for this
 * profile's own invitation code. addContact sends the peer's code under a fresh codeRequestId;
 * when onGetInvitationCode answers that id, CreateContactPhase1Executor starts under a new
 * contactRequestId, and onCreateContact for that id opens the contact and finishes. onError for
 * either id hides the progress and shows the reason. The observer is removed in onDestroy.
 */
package org.evroren.twinme.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService.CopyResult;

import org.evroren.twinme.ui.contacts.EnterInvitationCodeActivity;
import org.evroren.twinme.ui.contacts.InvitationCodeActivity;

import app.executor.CreateContactPhase1Executor;
import app.executor.GetInvitationCodeExecutor;
import app.model.Group;
import app.model.Profile;
import app.style.DesignConstants;
import core.AvatarLoader;
import core.ServiceImpl;
import twincode.TwincodeOutbound;

/**
 * Adding a contact with the profile of the ProfileId extra: shows the invitation code the server
 * issues for the profile, and takes the code of a peer to make the contact with, here or on the
 * code entry screen (not in INVITE_ONLY mode); once the contact is made, it is opened.
 */
public class AddContactActivity extends TwinmeBaseActivity {

    /**
     * Validity in hours of the invitation code shown.
     */
    private static final int CODE_VALIDITY = 24;

    /**
     * Read from the InvitationMode extra in initViews; of its values only INVITE_ONLY changes this
     * screen.
     */
    public enum InvitationMode {
        INVITE,
        SCAN,
        INVITE_ONLY
    }

    @Nullable
    private Profile profile;
    private TextView codeView;
    private EditText peerCodeView;
    private TextView messageView;
    /**
     * Both ids start at -1 and get a newRequestId value before each request; the observer ignores
     * callbacks whose id matches neither, such as those for requests made elsewhere in the app.
     */
    private long codeRequestId = -1;
    private long contactRequestId = -1;

    private final AvatarLoader.Observer observer = new AvatarLoader.DefaultObserver() {

        @Override
        public void onGetInvitationCode(long requestId, @NonNull TwincodeOutbound twincode, @Nullable String code) {

            // The twincode here is the peer's, resolved from the code typed in; the contact is
            // then made for the loaded profile.
            if (requestId == codeRequestId && profile != null) {
                // The new id is stored before the executor runs, so that request's onCreateContact
                // or onError can match it.
                contactRequestId = getTwinmeContext().newRequestId();
                getTwinmeContext().execute(new CreateContactPhase1Executor((ServiceImpl) getTwinmeContext(), contactRequestId, twincode, null, profile, null));
            }
        }

        @Override
        public void onCreateContact(long requestId, @NonNull Group contact) {

            if (requestId == contactRequestId) {
                runOnUiThread(() -> {
                    openTarget(contact);
                    finish();
                });
            }
        }

        @Override
        public void onError(long requestId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

            if (requestId == codeRequestId || requestId == contactRequestId) {
                runOnUiThread(() -> {
                    hideProgress();
                    // ITEM_NOT_FOUND gets the no-code text; any other result shows its enum name.
                    messageView.setText(errorCode == CopyResult.ITEM_NOT_FOUND ? getString(R.string.add_contact_activity_no_code) : errorCode.toString());
                });
            }
        }
    };

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    protected void initViews() {

        // Called before the DesignConstants colors are read below.
        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.add_contact_activity);
        setStatusBarColor(DesignConstants.BACKGROUND_COLOR);

        findViewById(R.id.add_contact_activity_layout).setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        codeView = findViewById(R.id.add_contact_activity_code_view);
        codeView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        peerCodeView = findViewById(R.id.add_contact_activity_peer_code_view);
        messageView = findViewById(R.id.add_contact_activity_message_view);
        messageView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        final View addView = findViewById(R.id.add_contact_activity_add_view);
        addView.setOnClickListener(v -> addContact());
        final View enterCodeView = findViewById(R.id.add_contact_activity_enter_code_view);
        enterCodeView.setOnClickListener(v -> startActivityClass(EnterInvitationCodeActivity.class));
        findViewById(R.id.add_contact_activity_invitations_view).setOnClickListener(v -> startActivityClass(InvitationCodeActivity.class));
        // Enum constants stay unique after deserialization, so == works; a missing extra gives
        // null and the full screen.
        if (getIntent().getSerializableExtra("org.evroren.device.android.twinme.InvitationMode") == InvitationMode.INVITE_ONLY) {
            peerCodeView.setVisibility(View.GONE);
            addView.setVisibility(View.GONE);
            enterCodeView.setVisibility(View.GONE);
        }
        findViewById(R.id.add_contact_activity_close_view).setOnClickListener(v -> finish());
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Callers give the id as a UUID or as its text.
        final Object extra = getIntent().getExtras() == null ? null : getIntent().getExtras().get("org.evroren.device.android.twinme.ProfileId");
        // A UUID is used as is and a String is parsed, where malformed text makes UUID.fromString
        // throw; anything else gives null, no profile matches, and addContact stays a no-op.
        final UUID profileId = extra instanceof UUID ? (UUID) extra : extra instanceof String ? UUID.fromString((String) extra) : null;
        final AvatarLoader context = getTwinmeContext();
        // Registered before any request is sent.
        context.addObserver(observer);
        context.getProfiles((result, profiles) -> {
            if (profiles != null) {
                for (Profile candidate : profiles) {
                    if (candidate.getId().equals(profileId)) {
                        // Each matching profile is handed to onProfileLoaded on the UI thread,
                        // where it sets views.
                        runOnUiThread(() -> onProfileLoaded(candidate));
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {

        getTwinmeContext().removeObserver(observer);

        super.onDestroy();
    }

    //
    // Private methods
    //

    private void onProfileLoaded(@NonNull Profile profile) {

        this.profile = profile;
        // Without an outbound twincode there is no code to show, but the profile is already kept,
        // so addContact still works.
        if (profile.getTwincodeOutbound() == null) {
            return;
        }
        // The code is requested valid for CODE_VALIDITY, 24 hours; a null code shows the result
        // text instead.
        getTwinmeContext().getTwincodeService().createInvitationCode(profile.getTwincodeOutbound(), CODE_VALIDITY, (result, code) -> runOnUiThread(() -> {
            if (code != null) {
                codeView.setText(code.getCode());
            } else {
                messageView.setText(result.toString());
            }
        }));
    }

    /**
     * Asks the server for the twincode of the peer's code; the contact is made with it (phase 1)
     * when it comes.
     */
    private void addContact() {

        final String code = peerCodeView.getText().toString().trim();
        // Blank input after trimming, or a profile not loaded yet, ends here without a request.
        if (code.isEmpty() || profile == null) {
            return;
        }
        messageView.setText("");
        showProgress();
        // A fresh id per tap means answers to an earlier tap no longer match and are ignored.
        codeRequestId = getTwinmeContext().newRequestId();
        getTwinmeContext().execute(new GetInvitationCodeExecutor((ServiceImpl) getTwinmeContext(), codeRequestId, code));
    }
}
