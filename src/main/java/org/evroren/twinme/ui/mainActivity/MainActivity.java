/*
 * Drives the main screen. initViews builds the toolbar, side menu, hidden profile grid and
 * conversations fragment. Each onResume asks the app context for the profiles and then for the
 * current profile. onProfilesLoaded then runs on the UI thread, refills the profiles list and
 * either rebuilds the header or refreshes it in place. That list is the one handed to
 * ProfileListAdapter, whose position 0 is the add entry, so grid position n maps to profiles.get(n
 * - 1). The call receiver entry chains a lookup, an optional onboarding result and an observer
 * keyed by request id.
 */
package org.evroren.twinme.ui.mainActivity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ImageService;
import org.evroren.twinme.ui.EditProfileActivity;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.ui.externalCallActivity.OnboardingExternalCallActivity;
import org.evroren.twinme.ui.externalCallActivity.TransferCallActivity;
import org.evroren.twinme.ui.WebViewActivity;
import org.evroren.twinme.ui.accountActivity.AccountActivity;
import org.evroren.twinme.ui.accountActivity.DeleteAccountActivity;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumFeatureActivity;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServiceItem;
import org.evroren.twinme.ui.newConversationActivity.NewConversationActivity;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServicesActivity;
import org.evroren.twinme.ui.settingsActivity.MessagesSettingsActivity;
import org.evroren.twinme.ui.settingsActivity.PersonalizationActivity;
import org.evroren.twinme.ui.settingsActivity.SettingsAdvancedActivity;
import org.evroren.twinme.ui.settingsActivity.SoundsSettingsActivity;
import org.evroren.twinme.ui.profiles.AddProfileActivity;
import org.evroren.twinme.ui.profiles.OnboardingProfileActivity;
import org.evroren.twinme.ui.AppState;

import app.model.Profile;
import app.style.DesignConstants;
import core.AvatarLoader;
import core.ServiceImpl;
import info.ProfileInfo;
import model.CallReceiver;

/**
 * The main screen: the current profile's header above the conversations list, a side menu with
 * the profile and the settings entries, and the grid of profiles to switch the current one.
 */
public class MainActivity extends TwinmeBaseActivity {

    /**
     * Columns of the profile grid; given to both the GridLayoutManager and ProfileListAdapter so
     * the two agree on the layout.
     */
    private static final int PROFILE_LIST_SPAN_COUNT = 3;
    /**
     * Request code of the call receiver onboarding; onActivityResult creates the call receiver
     * only for this code with RESULT_OK.
     */
    private static final int REQUEST_ONBOARDING = 1;

    private DrawerLayout drawerLayout;
    private View headerContainer;
    private View conversationsContainer;
    private RecyclerView profileListView;
    private MainMenuAdapter menuAdapter;
    private ProfileListAdapter profileListAdapter;
    /**
     * Shared with ProfileListAdapter through its constructor. onProfilesLoaded clears and refills
     * it, and the grid click handlers index it with position - 1 because grid entry 0 is the add
     * entry.
     */
    private final List<ProfileInfo> profiles = new ArrayList<>();
    /**
     * The profile the context keeps as the current one (picked in the profile list); null while
     * the profiles are not loaded or when there is none.
     */
    @Nullable
    private Profile currentProfile;
    /**
     * Observer waiting for the call receiver createCallReceiver asked for; kept so a new request
     * can drop the previous one and onDestroy can unregister it.
     */
    @Nullable
    private AvatarLoader.DefaultObserver callReceiverObserver;

    //
    // Public methods
    //

    /**
     * The app context, which the fragments' presenters run on.
     */
    public AvatarLoader getServiceProvider() {

        return getTwinmeContext();
    }

    /**
     * Returns the same context object as getServiceProvider.
     */
    public AvatarLoader getImageLoader() {

        return getTwinmeContext();
    }

    @Nullable
    public Profile getCurrentProfile() {

        return currentProfile;
    }

    /**
     * Shows the grid of profiles in place of the header and the conversations.
     */
    public void showProfileList() {

        // Closing the drawer lets the grid be seen when this runs while the side menu is open.
        drawerLayout.closeDrawer(GravityCompat.START);
        // Rebinds the grid so it shows the list as onProfilesLoaded and loadAvatar last left it.
        profileListAdapter.notifyDataSetChanged();
        profileListView.setVisibility(View.VISIBLE);
        // Header and conversations are hidden, not removed; hideProfileList shows them again, and
        // the back handler calls it while the grid is visible.
        headerContainer.setVisibility(View.GONE);
        conversationsContainer.setVisibility(View.GONE);
    }

    /**
     * The profile of the side menu: edits the current profile, or creates the first one.
     */
    public void onProfileClick() {

        drawerLayout.closeDrawer(GravityCompat.START);
        Intent intent = new Intent();
        // With no current profile the entry offers creation instead, flagged as the first profile.
        if (currentProfile != null) {
            intent.putExtra("org.evroren.device.android.twinme.ProfileId", currentProfile.getId().toString());
            startActivityWithIntent(EditProfileActivity.class, intent);
        } else {
            intent.putExtra("org.evroren.device.android.twinme.FirstProfile", true);
            startActivityWithIntent(AddProfileActivity.class, intent);
        }
    }

    public void onUsernameLayoutClick() {

        showProfileList();
    }

    /**
     * The delete-all dialog is gone: the status bar takes back the color it had under it.
     */
    public void onDeleteFinished() {

        setStatusBarColor(DesignConstants.MAIN_COLOR, DesignConstants.transitionDuration);
    }

    /**
     * Here the second value is a duration: the status bar moves to the color over that many
     * milliseconds.
     */
    @Override
    public void setStatusBarColor(int color, int duration) {

        // Starts from the window's present status bar color, so a call made while another
        // animation runs begins from the color reached so far.
        ValueAnimator animator = ValueAnimator.ofArgb(getWindow().getStatusBarColor(), color);
        animator.setDuration(duration);
        // Each frame writes the interpolated ARGB value straight to the window.
        animator.addUpdateListener(animation -> getWindow().setStatusBarColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    protected void initViews() {

        // Colors are set up before the layout is inflated and before any of them is read below.
        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.main_activity);
        setStatusBarColor(DesignConstants.MAIN_COLOR);
        setupDefaultToolbar(R.id.main_activity_toolbar);

        drawerLayout = findViewById(R.id.main_activity_drawer_layout);
        Toolbar toolbar = findViewById(R.id.main_activity_toolbar);
        // The drawer arrow icon serves as the navigation button, and a tap on it opens the start
        // drawer.
        toolbar.setNavigationIcon(new DrawerArrowDrawable(this));
        toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        ListView menuListView = findViewById(R.id.main_activity_menu_list_view);
        menuListView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        // Taps on menu entries arrive at onMenuItemClick.
        menuAdapter = new MainMenuAdapter(this, this::onMenuItemClick);
        menuListView.setAdapter(menuAdapter);

        headerContainer = findViewById(R.id.main_activity_header_container);
        conversationsContainer = findViewById(R.id.main_activity_conversations_container);
        profileListView = findViewById(R.id.main_activity_profile_list_view);
        profileListView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        profileListView.setLayoutManager(new GridLayoutManager(this, PROFILE_LIST_SPAN_COUNT));
        profileListAdapter = new ProfileListAdapter(this, PROFILE_LIST_SPAN_COUNT, profiles, new ProfileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // The leading entry adds a profile, the first time under the profile onboarding.
                if (position == 0) {
                    startActivityClass(AddProfileActivity.class);
                    if (getTwinmeApplication().isSectionEnabled(AppState.Section.PROFILE)) {
                        // The section flag is cleared before the onboarding starts, so later taps
                        // on the add entry skip it.
                        getTwinmeApplication().setSectionEnabled(AppState.Section.PROFILE, false);
                        startActivityClass(OnboardingProfileActivity.class);
                    }
                    return;
                }
                // Grid position n is profiles.get(n - 1); e.g. tapping position 1 picks the first
                // profile. The choice is stored in the context too, so the next onResume reload
                // finds the same current profile and does not count it as a change.
                Profile profile = profiles.get(position - 1).getProfile();
                getTwinmeContext().setCurrentProfile(profile);
                selectProfile(profile);
            }

            @Override
            public void onItemLongClick(int position) {

                // The add entry has nothing to edit, so long presses on it are ignored; others
                // open the editor for profiles.get(position - 1).
                if (position == 0) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("org.evroren.device.android.twinme.ProfileId", profiles.get(position - 1).getProfile().getId().toString());
                startActivityWithIntent(EditProfileActivity.class, intent);
            }
        });
        profileListView.setAdapter(profileListAdapter);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // Back closes, in order: the open drawer, then the profile grid, and only then the
                // screen.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else if (profileListView.getVisibility() == View.VISIBLE) {
                    hideProfileList();
                } else {
                    finish();
                }
            }
        });

        // After a recreation the fragment manager restores the conversations fragment into its
        // container, so adding it again would stack a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.main_activity_conversations_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_activity_conversations_container, new ConversationsFragment()).commit();
        }
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onResume() {

        super.onResume();

        // Profiles may have been added, renamed, removed or made current by the screens this one
        // opened.
        final AvatarLoader context = getTwinmeContext();
        // The two lookups are nested so onProfilesLoaded gets the list and the current profile
        // together, and it runs on the UI thread because it touches views. The status values are
        // not checked; a null list is dropped in onProfilesLoaded.
        context.getProfiles((result, list) -> context.getCurrentProfile((status, current) -> runOnUiThread(() -> onProfilesLoaded(list, current))));
    }

    @Override
    protected void onDestroy() {

        // Unregisters an observer still waiting for a created call receiver, so it does not
        // outlive the screen.
        if (callReceiverObserver != null) {
            ((ServiceImpl) getTwinmeContext()).removeObserver(callReceiverObserver);
            callReceiverObserver = null;
        }
        super.onDestroy();
    }

    //
    // Private methods
    //

    private void onProfilesLoaded(@Nullable List<Profile> list, @Nullable Profile current) {

        // A null list leaves the grid and header as they were, and a closing activity is not
        // updated.
        if (list == null || isActivityClosing()) {
            return;
        }

        // Each profile is inserted with the default avatar first; loadAvatar swaps in its
        // thumbnail later, if one arrives.
        profiles.clear();
        for (Profile profile : list) {
            profileListAdapter.insertProfile(profile, getTwinmeApplication().getDefaultAvatar());
            loadAvatar(profile);
        }
        profileListAdapter.notifyDataSetChanged();

        // The header is made again only when the current profile is another one; else it takes
        // the profile as it is now (edited meanwhile).
        boolean changed = current == null ? currentProfile != null : currentProfile == null || !current.getId().equals(currentProfile.getId());
        // changed follows the ids: old null and new P gives true, old P and new P with the same id
        // gives false, old P and new null gives true. A missing header fragment, as on the first
        // load, forces a rebuild as well.
        if (changed || getSupportFragmentManager().findFragmentById(R.id.main_activity_header_container) == null) {
            selectProfile(current);
        } else {
            // Same profile: the field takes the fresh object, and the menu and the existing header
            // are updated in place instead of the fragment being replaced.
            currentProfile = current;
            menuAdapter.setProfile(current == null ? null : findProfileInfo(current));
            // When both old and new are null there is no profile to show, so only the menu is
            // cleared.
            if (current != null) {
                ((ProfileHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.main_activity_header_container)).onProfileUpdated(current);
            }
        }
    }

    private void loadAvatar(@NonNull Profile profile) {

        // Profiles without an avatar id keep the default avatar.
        if (profile.getAvatarId() == null) {
            return;
        }
        // The thumbnail arrives asynchronously. On the UI thread it is dropped when it is null or
        // when the profile is no longer in the list after a reload.
        getTwinmeContext().getImageService().loadImage(profile.getAvatarId(), ImageService.Kind.THUMBNAIL, (status, avatar) -> runOnUiThread(() -> {
            if (avatar != null && findProfileInfo(profile) != null) {
                profileListAdapter.insertProfile(profile, avatar);
                profileListAdapter.notifyDataSetChanged();
            }
        }));
    }

    @Nullable
    private ProfileInfo findProfileInfo(@NonNull Profile profile) {

        // Matches by id because onProfilesLoaded may have replaced the objects; returns null when
        // no entry matches.
        for (ProfileInfo profileInfo : profiles) {
            if (profileInfo.getProfile().getId().equals(profile.getId())) {
                return profileInfo;
            }
        }
        return null;
    }

    private void selectProfile(@Nullable Profile profile) {

        // The field is set before the header fragment is replaced, and the menu gets the matching
        // list entry, or nothing for a null profile.
        currentProfile = profile;
        menuAdapter.setProfile(profile == null ? null : findProfileInfo(profile));
        // Picking a profile always brings back the header and conversations view.
        hideProfileList();

        // The header reads the current profile when its view is made. The profiles may arrive
        // after the state was saved, when a plain commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_header_container, new ProfileHeaderFragment()).commitAllowingStateLoss();
    }

    /**
     * The side menu's call receiver entry: the transfer screen with the call receiver calls are
     * transferred to, else the first one; without one, a call receiver is made (after its onboarding
     * while that section is on) and opened.
     */
    private void openCallReceiver() {

        getTwinmeContext().getRepositoryService().listObjects(CallReceiver.SCHEMA, null, (result, receivers) -> runOnUiThread(() -> {
            // Prefers a receiver flagged as transfer, else the first; e.g. with [A, B] and only B
            // flagged it opens B, and with neither flagged it opens A.
            if (receivers != null && !receivers.isEmpty()) {
                CallReceiver receiver = receivers.stream().filter(CallReceiver::isTransfer).findFirst().orElse(receivers.get(0));
                startActivityWithId(TransferCallActivity.class, "org.evroren.device.android.twinme.CallReceiverId", receiver.getId());
            } else if (getTwinmeApplication().isSectionEnabled(AppState.Section.EXTERNAL_CALL)) {
                startActivityForResult(new Intent(this, OnboardingExternalCallActivity.class), REQUEST_ONBOARDING);
            } else {
                createCallReceiver();
            }
        }));
    }

    /**
     * A call receiver in the default space, shown to callers with the profile's identity.
     */
    private void createCallReceiver() {

        final ServiceImpl context = (ServiceImpl) getTwinmeContext();
        // A fresh request id lets the observer pick out the answer to this request among other
        // creations the context reports.
        final long requestId = context.newRequestId();
        // Only one creation is tracked at a time: the observer of an earlier request is dropped
        // before the new one is registered.
        if (callReceiverObserver != null) {
            context.removeObserver(callReceiverObserver);
        }
        final AvatarLoader.DefaultObserver observer = new AvatarLoader.DefaultObserver() {

            @Override
            public void onCreateCallReceiver(long id, @NonNull CallReceiver callReceiver) {

                if (id == requestId) {
                    // Once its own answer arrives, the observer removes itself and passes the
                    // receiver to openTarget on the UI thread.
                    context.removeObserver(this);
                    runOnUiThread(() -> openTarget(callReceiver));
                }
            }
        };
        callReceiverObserver = observer;
        // Registered before the request is sent, so the answer cannot arrive before the observer
        // is listening.
        context.addObserver(observer);
        context.getDefaultContactInfo((result, space) -> {
            // Without a default space nothing is created, and the observer is removed at once.
            if (space != null) {
                context.createCallReceiver(requestId, space, getString(R.string.show_external_call_activity_title), null, null, null, null, null,
                        null, avatar -> { });
            } else {
                context.removeObserver(observer);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled onboarding, creates nothing.
        if (requestCode == REQUEST_ONBOARDING && resultCode == RESULT_OK) {
            createCallReceiver();
        }
    }

    private void hideProfileList() {

        // Undoes showProfileList.
        profileListView.setVisibility(View.GONE);
        headerContainer.setVisibility(View.VISIBLE);
        conversationsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The toolbar's action to start a new conversation (a contact, or a new group).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // The action is added in code rather than from a menu resource; returning true makes the
        // menu appear.
        menu.add(Menu.NONE, R.id.main_activity_new_conversation_action, Menu.NONE, R.string.newConversationTitle)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Only the new-conversation action is handled here; other items go to the base class.
        if (item.getItemId() == R.id.main_activity_new_conversation_action) {
            startActivityClass(NewConversationActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onMenuItemClick(@NonNull MainMenuItem menuItem) {

        switch (menuItem.getAction()) {
            case PROFILE:
                // Returns instead of breaking because onProfileClick already closes the drawer.
                onProfileClick();
                return;

            case PERSONALIZATION:
                startActivityClass(PersonalizationActivity.class);
                break;

            case MESSAGE_SETTINGS:
                startActivityClass(MessagesSettingsActivity.class);
                break;

            case PRIVACY:
                Intent privacyIntent = new Intent();
                // The feature is sent as the ordinal of PremiumServiceItem.Type, so the number
                // depends on the order of that enum.
                privacyIntent.putExtra("org.evroren.device.android.twinme.PremiumFeature", PremiumServiceItem.Type.PRIVACY.ordinal());
                startActivityWithIntent(PremiumFeatureActivity.class, privacyIntent);
                break;

            case SOUND_SETTINGS:
                startActivityClass(SoundsSettingsActivity.class);
                break;

            case SETTINGS_ADVANCED:
                startActivityClass(SettingsAdvancedActivity.class);
                break;

            case TRANSFER_CALL:
                openCallReceiver();
                break;

            case HELP:
                Intent helpIntent = new Intent();
                // Help and about both open WebViewActivity with a title extra and a URL extra read
                // from resources.
                helpIntent.putExtra("org.evroren.device.android.twinme.Title", getString(R.string.main_activity_help_title));
                helpIntent.putExtra("org.evroren.device.android.evroren.Url", getString(R.string.main_activity_help_url));
                startActivityWithIntent(WebViewActivity.class, helpIntent);
                break;

            case ABOUT_TWINME:
                Intent aboutIntent = new Intent();
                aboutIntent.putExtra("org.evroren.device.android.twinme.Title", getString(R.string.application_about_title));
                aboutIntent.putExtra("org.evroren.device.android.evroren.Url", getString(R.string.application_about_url));
                startActivityWithIntent(WebViewActivity.class, aboutIntent);
                break;

            case ACCOUNT:
                startActivityClass(AccountActivity.class);
                break;

            case SIGN_OUT:
                startActivityClass(DeleteAccountActivity.class);
                break;

            case UPGRADE:
                Intent intent = new Intent();
                // Marks the premium services screen as opened from the side menu.
                intent.putExtra("org.evroren.device.android.twinme.FromSideMenu", true);
                startActivityWithIntent(PremiumServicesActivity.class, intent);
                break;

            default:
                // The other entries have no screen yet.
                break;
        }
        // Every action but PROFILE, unhandled ones included, ends with the drawer closed.
        drawerLayout.closeDrawer(GravityCompat.START);
    }
}
