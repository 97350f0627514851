/*
 * Shows one group's details screen: header avatar, title, description, member strip, action
 * buttons and settings rows, all driven by the group id passed in the launching intent. onCreate
 * builds the group service, reads the id and lays out the views, and each onResume asks the
 * service for the group again. The service replies through onGroupLoaded and onGroupUpdated, which
 * chain image fetches and member-avatar loads before calling updateGroupView to fill the views.
 * Scrolling resizes the header avatar through applyHeaderScroll, and most taps open another screen
 * with the same group id. Member invitation runs as a round trip: AddGroupMemberActivity returns a
 * contact id, the service is asked for contacts, and onGroupsLoaded sends the invitation.
 */
package org.evroren.twinme.ui.groups;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.evroren.evroren.ConversationService;
import org.evroren.twinme.ui.EditIdentityActivity;
import org.evroren.twinme.ui.LastCallsActivity;
import org.evroren.twinme.ui.cleanupActivity.TypeCleanUpActivity;
import org.evroren.twinme.ui.conversationActivity.ConversationActivity;
import org.evroren.twinme.ui.conversationFilesActivity.ConversationFilesActivity;
import org.evroren.twinme.ui.exportActivity.ExportActivity;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServiceItem;
import org.evroren.twinme.utils.CircularImageView;
import org.evroren.twinme.utils.RoundedView;

import app.model.Contact;
import app.model.Group2;
import app.model.PeerInfo;

import app.contacts.GroupService;

import app.premium.PremiumServiceView;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import resources.StringIds;

import app.style.BitmapConfig;
import app.style.DesignConstants;

import app.util2.BaseItemView;

/**
 * Group detail screen; the superclass supplies the service callbacks, progress handling and the
 * resumed flag read here.
 */
public class ShowGroupActivity extends AbstractGroupActivity {

    private View noGroupView;
    private View scrollView;
    private View headerView;
    private ImageView avatarView;
    private ImageView placeholderView;
    private TextView titleText;
    private TextView subtitleText;
    private TextView descriptionText;
    private CircularImageView avatarImage;
    private TextView inviteText;
    private TextView addText;
    private View membersContainer;
    private GroupAvatarAdapter membersAdapter;
    private TextView memberCountText;
    private TextView transferLabel;
    private View transferButton;
    private View capabilitiesButton;
    private TextView roleText;
    private ImageView roleIcon;
    private TextView infoText;
    private ImageView infoIcon;
    private TextView addMemberText;
    private TextView leaveText;
    private TextView cleanUpText;
    private TextView filesText;
    private ImageView filesIcon;
    private TextView exportText;
    private ImageView exportIcon;
    private TextView settingsText;
    private ImageView settingsIcon;
    private TextView emptyText;
    private View bottomContainer;
    private View chatButton;
    private View callButton;
    private View videoButton;
    private RoundedView callBadge;
    private TextView callText;
    private RoundedView badgeView;
    private TextView badgeText;
    private RoundedView counterView;
    private TextView counterText;

    /**
     * Latest group object from the service; stays null until onGroupLoaded or onGroupUpdated runs,
     * and most click handlers do nothing while it is null.
     */
    private Group2 group;
    /**
     * Member list shown in the strip; the same list object is handed to the adapter in initView,
     * then replaced by the adapter's items once every member avatar has arrived. Its size gates
     * chat, call and video buttons.
     */
    private List members = new ArrayList<>();
    /**
     * Parsed from the intent extra in onCreate; stays null when the extra is absent, in which case
     * onResume never asks for the group.
     */
    private UUID groupId;
    /**
     * Large header avatar; onGroupUpdated fetches it only while this is null, so a value from
     * onGroupLoaded prevents a second load.
     */
    private Bitmap groupAvatar;
    /**
     * Small group image drawn in avatarImage, replaced by the app's default group avatar whenever
     * the service returns null.
     */
    private Bitmap groupImage;
    private String groupLabel;
    private GroupService groupService;
    /**
     * Descriptor state from the last onGroupUpdated; adding members and opening the member list
     * require it to be JOINED.
     */
    private ConversationService.DescriptorState groupState;

    /**
     * Set at the end of initView; updateGroupView, updateColors, updateFonts and the focus handler
     * use it to avoid touching view fields that are still null.
     */
    private boolean viewsReady = false;
    private boolean focusReceived = false;
    /**
     * Records a deletion that arrived while the screen was paused, so onResume can close the
     * screen.
     */
    private boolean groupDeleted = false;
    /**
     * True only when the state grants INVITE_MEMBER and is JOINED; it dims the add text and
     * decides between the picker and an explanation dialog.
     */
    private boolean canInvite = false;

    /**
     * Current avatar edge length used by applyHeaderScroll; -1 means not yet set, and the first
     * call seeds it with headerHeight - headerMargin, the size initView gives the avatar.
     */
    private float headerScroll = -1;
    /**
     * Scroll position seen by the previous scroll event; -1 means none yet, and the first event
     * treats headerMargin as the previous position.
     */
    private float lastScrollY = -1;
    /**
     * Makes the initial scroll by headerMargin in onResume happen only once, not on every resume.
     */
    private boolean scrolledToHeader = false;

    /**
     * Static and filled by initDimensions; initView and the scroll code read it, so it must be set
     * before initView for the header sizes to be non-zero.
     */
    private static int headerHeight;
    private static int headerMargin;

    /**
     * Contact picked in AddGroupMemberActivity, held between onActivityResult and onGroupsLoaded;
     * cleared after the invitation is sent.
     */
    private String selectedContactId;

    /**
     * Finds and sizes every view, wires click handlers and creates the member adapter. It reads
     * groupService, so onCreate must create the service first, and it reads the static header
     * sizes, so initDimensions must have run. It ends by setting viewsReady and applying fonts and
     * colors once.
     */
    private void initView() {
        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(PrimaryResourceIds.showGroupActivity);
        setupDefaultToolbar(ResourceIds.toolbar);
        setHomeEnabled(false);
        showBackButton(true);
        setTitle(getString(StringIds.groupTitle));
        applyWindowInsets(ResourceIds.mainLayout, -1, -1, DesignConstants.contentInset, true);

        noGroupView = findViewById(ResourceIds.noGroupView);
        emptyText = findViewById(ResourceIds.emptyText);

        avatarView = findViewById(ResourceIds.avatarView);
        // Starts the avatar at headerHeight - headerMargin; applyHeaderScroll later grows or
        // shrinks it from this same starting size.
        ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
        layoutParams.width = headerHeight - headerMargin;
        layoutParams.height = headerHeight - headerMargin;

        placeholderView = findViewById(ResourceIds.placeholderView);
        placeholderView.setVisibility(View.GONE);

        ShowGroupActivity showGroupActivity = this;

        headerView = findViewById(ResourceIds.headerView);
        // Tapping the header area closes the screen.
        headerView.setOnClickListener(v -> showGroupActivity.closeScreen());
        ViewGroup.LayoutParams headerParams = headerView.getLayoutParams();
        headerParams.height = DesignConstants.headerViewHeight;

        RoundedView headerBackground = findViewById(ResourceIds.headerBackground);
        headerBackground.setColor(DesignConstants.HEADER_BACKGROUND_COLOR);

        ViewGroup.MarginLayoutParams headerMargins = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
        headerMargins.leftMargin = DesignConstants.HEADER_LEFT_MARGIN;
        headerMargins.topMargin = DesignConstants.HEADER_TOP_MARGIN;

        bottomContainer = findViewById(ResourceIds.bottomContainer);
        // Places the bottom sheet below the header; updateGroupView later sets its height after
        // layout.
        bottomContainer.setY(headerHeight - DesignConstants.bottomContainerOffset);

        setupHeaderView(bottomContainer);

        scrollView = findViewById(ResourceIds.scrollView);
        // Turns each scroll change into a signed delta for applyHeaderScroll. For example, with
        // headerMargin 20, the first event after onResume scrolls to 20 gives 20 - 20 = 0;
        // scrolling on to 50 gives 20 - 50 = -30 and shrinks the avatar by up to 30.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (showGroupActivity.lastScrollY == -1) {
                showGroupActivity.lastScrollY = headerMargin;
            }

            showGroupActivity.applyHeaderScroll(showGroupActivity.lastScrollY - scrollView.getScrollY());
            // Stored after the delta is applied so the next event measures only its own movement.
            showGroupActivity.lastScrollY = scrollView.getScrollY();
        });

        View dragHandle = findViewById(ResourceIds.dragHandle);
        ViewGroup.LayoutParams dragHandleParams = dragHandle.getLayoutParams();
        dragHandleParams.height = DesignConstants.dragHandleHeight;

        GradientDrawable shape = new GradientDrawable();
        shape.mutate();
        shape.setColor(Color.rgb(244, 244, 244));
        shape.setShape(GradientDrawable.RECTANGLE);
        dragHandle.setBackground(shape);

        // Radius is half of dragHandleHeight scaled by the system display density; the drawable is
        // already set as the background, so the change still shows.
        shape.setCornerRadius(DesignConstants.dragHandleHeight / 2f * Resources.getSystem().getDisplayMetrics().density);

        ViewGroup.MarginLayoutParams dragHandleMargins = (ViewGroup.MarginLayoutParams) dragHandle.getLayoutParams();
        dragHandleMargins.topMargin = DesignConstants.dragHandleTopMargin;

        titleText = findViewById(ResourceIds.titleText);
        subtitleText = findViewById(ResourceIds.subtitleText);

        ViewGroup.MarginLayoutParams titleMargins = (ViewGroup.MarginLayoutParams) findViewById(ResourceIds.titleContainer).getLayoutParams();
        titleMargins.topMargin = DesignConstants.titleTopMargin;

        View editGroupView = findViewById(ResourceIds.editGroupView);
        editGroupView.setOnClickListener(v -> showGroupActivity.onEditGroupClick());

        ViewGroup.LayoutParams editGroupParams = editGroupView.getLayoutParams();
        editGroupParams.height = DesignConstants.editGroupHeight;

        ImageView editIconView = findViewById(ResourceIds.editGroupIcon);
        editIconView.setColorFilter(DesignConstants.getMainColor());

        ViewGroup.MarginLayoutParams actionsMargins = (ViewGroup.MarginLayoutParams) findViewById(ResourceIds.actionsContainer).getLayoutParams();
        actionsMargins.topMargin = DesignConstants.actionsTopMargin;

        chatButton = findViewById(ResourceIds.chatButton);
        chatButton.setOnClickListener(v -> showGroupActivity.onChatClick());
        ViewGroup.LayoutParams chatParams = chatButton.getLayoutParams();
        chatParams.height = DesignConstants.ACTION_HEIGHT;

        callBadge = findViewById(ResourceIds.callBadge);
        callText = findViewById(ResourceIds.callText);

        videoButton = findViewById(ResourceIds.videoButton);
        videoButton.setOnClickListener(v -> showGroupActivity.onVideoCallClick());
        ViewGroup.LayoutParams videoParams = videoButton.getLayoutParams();
        videoParams.height = DesignConstants.ACTION_HEIGHT;

        badgeView = findViewById(ResourceIds.badgeView);
        badgeText = findViewById(ResourceIds.badgeText);

        callButton = findViewById(ResourceIds.callButton);
        callButton.setOnClickListener(v -> showGroupActivity.onCallClick());
        ViewGroup.LayoutParams callParams = callButton.getLayoutParams();
        callParams.height = DesignConstants.ACTION_HEIGHT;

        counterView = findViewById(ResourceIds.counterView);
        counterText = findViewById(ResourceIds.counterText);

        inviteText = findViewById(ResourceIds.inviteText);
        ViewGroup.MarginLayoutParams inviteMargins = (ViewGroup.MarginLayoutParams) inviteText.getLayoutParams();
        inviteMargins.topMargin = (int) (40 * DesignConstants.density);

        addText = findViewById(ResourceIds.addText);
        // The label gets a " + " prefix added in code rather than taken from the string resource.
        addText.setText(" + " + getResources().getText(StringIds.addMember));
        ViewGroup.MarginLayoutParams addMargins = (ViewGroup.MarginLayoutParams) addText.getLayoutParams();
        addMargins.topMargin = (int) (40 * DesignConstants.density);
        addText.setOnClickListener(v -> showGroupActivity.onAddMemberClick());

        membersContainer = findViewById(ResourceIds.membersContainer);
        ViewGroup.LayoutParams membersParams = membersContainer.getLayoutParams();
        membersParams.height = DesignConstants.rowHeight;
        ViewGroup.MarginLayoutParams membersMargins = (ViewGroup.MarginLayoutParams) membersContainer.getLayoutParams();
        membersMargins.topMargin = DesignConstants.rowTopMargin;

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        RecyclerView membersListView = findViewById(ResourceIds.membersListView);
        membersListView.setLayoutManager(layoutManager);
        // Keeps up to 32 member avatar views cached off screen, and the null animator stops items
        // from animating as avatars are inserted one by one.
        membersListView.setItemViewCacheSize(32);
        membersListView.setItemAnimator(null);
        // Any finger lift on the strip opens the member list, including the end of a horizontal
        // drag. Returning false lets the RecyclerView still handle the touch and scroll.
        membersListView.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                showGroupActivity.onMembersClick();
            }
            return false;
        });
        // Shares the members list object with the adapter; the headerMinHeight argument comes from
        // the same constant that sets the avatar's minimum size.
        membersAdapter = new GroupAvatarAdapter(this, groupService, members, DesignConstants.headerMinHeight);
        membersListView.setAdapter(membersAdapter);

        memberCountText = findViewById(ResourceIds.memberCountText);
        ViewGroup.MarginLayoutParams memberCountMargins = (ViewGroup.MarginLayoutParams) memberCountText.getLayoutParams();
        memberCountMargins.topMargin = DesignConstants.labelTopMargin;

        View editIdentityView = findViewById(ResourceIds.editIdentityView);
        ViewGroup.LayoutParams editIdentityParams = editIdentityView.getLayoutParams();
        editIdentityParams.height = DesignConstants.rowHeight;
        editIdentityView.setOnClickListener(v -> showGroupActivity.onEditIdentityClick());
        ViewGroup.MarginLayoutParams editIdentityMargins = (ViewGroup.MarginLayoutParams) editIdentityView.getLayoutParams();
        editIdentityMargins.topMargin = DesignConstants.rowTopMargin;

        descriptionText = findViewById(ResourceIds.descriptionText);
        avatarImage = findViewById(ResourceIds.avatarImage);

        transferLabel = findViewById(ResourceIds.transferLabel);
        ViewGroup.MarginLayoutParams transferLabelMargins = (ViewGroup.MarginLayoutParams) transferLabel.getLayoutParams();
        transferLabelMargins.topMargin = DesignConstants.labelTopMargin;

        transferButton = findViewById(ResourceIds.transferButton);
        ViewGroup.LayoutParams transferParams = transferButton.getLayoutParams();
        transferParams.height = DesignConstants.rowHeight;
        ViewGroup.MarginLayoutParams transferMargins = (ViewGroup.MarginLayoutParams) transferButton.getLayoutParams();
        transferMargins.topMargin = DesignConstants.rowTopMargin;

        // The transfer row opens the group settings screen through onSettingsClick.
        transferButton.setOnClickListener(v -> showGroupActivity.onSettingsClick());
        roleText = findViewById(ResourceIds.roleText);
        roleIcon = findViewById(ResourceIds.roleIcon);

        capabilitiesButton = findViewById(ResourceIds.capabilitiesButton);
        ViewGroup.LayoutParams capabilitiesParams = capabilitiesButton.getLayoutParams();
        capabilitiesParams.height = DesignConstants.rowHeight;
        capabilitiesButton.setOnClickListener(view -> showGroupActivity.onCapabilitiesClick());

        infoText = findViewById(ResourceIds.infoText);
        infoIcon = findViewById(ResourceIds.infoIcon);

        addMemberText = findViewById(ResourceIds.addMemberText);
        ViewGroup.MarginLayoutParams addMemberMargins = (ViewGroup.MarginLayoutParams) addMemberText.getLayoutParams();
        addMemberMargins.topMargin = DesignConstants.labelTopMargin;

        View lastCallsView = findViewById(ResourceIds.lastCallsView);
        ViewGroup.LayoutParams lastCallsParams = lastCallsView.getLayoutParams();
        lastCallsParams.height = DesignConstants.lastCallsHeight;
        ViewGroup.MarginLayoutParams lastCallsMargins = (ViewGroup.MarginLayoutParams) lastCallsView.getLayoutParams();
        lastCallsMargins.topMargin = DesignConstants.rowTopMargin;
        lastCallsView.setOnClickListener(v -> showGroupActivity.onLastCallsClick());

        leaveText = findViewById(ResourceIds.leaveText);

        cleanUpText = findViewById(ResourceIds.cleanUpText);
        ViewGroup.MarginLayoutParams cleanUpMargins = (ViewGroup.MarginLayoutParams) cleanUpText.getLayoutParams();
        cleanUpMargins.topMargin = DesignConstants.labelTopMargin;

        View filesView = findViewById(ResourceIds.filesView);
        ViewGroup.LayoutParams filesParams = filesView.getLayoutParams();
        filesParams.height = DesignConstants.rowHeight;
        ViewGroup.MarginLayoutParams filesMargins = (ViewGroup.MarginLayoutParams) filesView.getLayoutParams();
        filesMargins.topMargin = DesignConstants.rowTopMargin;
        filesView.setOnClickListener(v -> showGroupActivity.onFilesClick());

        filesText = findViewById(ResourceIds.filesText);
        filesIcon = findViewById(ResourceIds.filesIcon);

        View exportView = findViewById(ResourceIds.exportView);
        ViewGroup.LayoutParams exportParams = exportView.getLayoutParams();
        exportParams.height = DesignConstants.rowHeight;
        exportView.setOnClickListener(v -> showGroupActivity.onExportClick());
        exportText = findViewById(ResourceIds.exportText);
        exportIcon = findViewById(ResourceIds.exportIcon);

        View cleanUpView = findViewById(ResourceIds.cleanUpView);
        ViewGroup.LayoutParams cleanUpParams = cleanUpView.getLayoutParams();
        cleanUpParams.height = DesignConstants.rowHeight;
        cleanUpView.setOnClickListener(v -> showGroupActivity.onCleanUpClick());

        settingsText = findViewById(ResourceIds.settingsText);
        settingsIcon = findViewById(ResourceIds.settingsIcon);
        progressBar = findViewById(ResourceIds.progressBar);

        viewsReady = true;
        updateFonts();
        updateColors();
    }

    /**
     * Both call buttons lead to the premium service prompt rather than starting a call; their
     * dimmed alpha from updateButtons does not block the tap.
     */
    private void onCallClick() {
        if (group != null && groupId != null) {
            showPremiumServices();
        }
    }

    private void onCapabilitiesClick() {
        // Sends groupId without checking group, so it can run before the group has loaded.
        startActivityWithId(GroupCapabilitiesActivity.class, "org.evroren.device.android.twinme.GroupId", groupId);
    }

    private void onChatClick() {
        if (groupId != null && group != null) {
            // Chat opens only with more than one member; with one or no members the tap does
            // nothing, matching the dimmed button in updateButtons.
            if (members.size() > 1) {
                startActivityWithId(ConversationActivity.class, "org.evroren.device.android.twinme.GroupId", groupId);
            }
        }
    }

    private void onCleanUpClick() {
        if (group != null) {
            startActivityWithId(TypeCleanUpActivity.class, "org.evroren.device.android.twinme.GroupId", groupId);
        }
    }

    private void onFilesClick() {
        if (group != null) {
            startActivityWithId(ConversationFilesActivity.class, "org.evroren.device.android.twinme.GroupId", groupId);
        }
    }

    private void onEditGroupClick() {
        if (group != null) {
            startActivityWithId(EditGroupActivity.class, "org.evroren.device.android.twinme.GroupId", groupId);
        }
    }

    private void onEditIdentityClick() {
        startActivityWithId(EditIdentityActivity.class, "org.evroren.device.android.twinme.GroupId", groupId);
    }

    private void onExportClick() {
        if (group != null) {
            startActivityWithId(ExportActivity.class, "org.evroren.device.android.twinme.GroupId", groupId);
        }
    }

    /**
     * Adds the owner's avatar first, then requests one image per member. An AtomicInteger counts
     * pending replies so only the last reply replaces the member list with the adapter's sorted
     * items, refreshes once and redraws. With no members the same finishing steps run right after
     * the owner's image. The members parameter hides the field of the same name.
     */
    private void loadMemberAvatars(Group2 subject, List members) {
        PeerInfo owner = subject.getOwner();
        groupService.getMemberImage(owner, (Bitmap image) -> {

            // The owner always goes into the adapter before any member, whether or not the member
            // list is empty.
            membersAdapter.addSortedItem(owner, image);

            // Wait until we have received all members avatar.
            if (!members.isEmpty()) {
                // Counter starts at the member count; for three members the third reply takes it
                // from 1 to 0 and triggers the refresh.
                AtomicInteger pending = new AtomicInteger(members.size());
                for (Object item : members) {
                    PeerInfo member = (PeerInfo) item;
                    groupService.getMemberImage(member, (Bitmap memberImage) -> {

                        membersAdapter.addSortedItem(member, memberImage);
                        if (pending.decrementAndGet() == 0) {
                            // The field now points at the adapter's own list, so later size checks
                            // count the owner and members as the adapter holds them.
                            this.members = membersAdapter.getItems();
                            membersAdapter.refresh();
                            updateGroupView();
                        }
                    });
                }
            } else {
                this.members = membersAdapter.getItems();
                membersAdapter.refresh();
                updateGroupView();
            }
        });
    }

    /**
     * Does nothing unless the group is JOINED. With invite permission it opens the contact picker
     * with request code 1, which onActivityResult matches; without it, a dialog explains that
     * adding members is not allowed.
     */
    private void onAddMemberClick() {
        if (groupState != null && groupState.getState() == ConversationService.DescriptorState.State.JOINED) {
            if (canInvite) {
                Intent intent = new Intent();
                intent.putExtra("org.evroren.device.android.twinme.GroupId", groupId.toString());
                intent.setClass(this, AddGroupMemberActivity.class);

                startActivityForResult(intent, 1);
            } else {
                showConfirmDialog(ResourceIds.mainLayout, getString(StringIds.addMemberTitle), getString(StringIds.addMemberMessage), true, null);
            }
        }
    }

    private void onLastCallsClick() {
        if (group != null && groupId != null) {
            startActivityWithId(LastCallsActivity.class, "org.evroren.device.android.twinme.GroupId", groupId);
        }
    }

    /**
     * The member list only opens in the JOINED state; the strip's touch listener calls this on
     * each finger lift.
     */
    private void onMembersClick() {
        if (groupState != null && groupState.getState() == ConversationService.DescriptorState.State.JOINED) {
            startActivityWithId(GroupMemberActivity.class, "org.evroren.device.android.twinme.GroupId", groupId);
        }
    }

    private void onSettingsClick() {
        startActivityWithId(SettingsGroupActivity.class, "org.evroren.device.android.twinme.GroupId", groupId);
    }

    private void onVideoCallClick() {
        if (group != null && groupId != null) {
            showPremiumServices();
        }
    }

    private void markFocusReceived() {
        focusReceived = true;
    }

    /**
     * Overlays a premium-feature prompt for group calls on the main layout. Confirm opens the
     * premium details, dismiss and cancel close it, and when the close animation ends the view
     * removes itself and any progress indicator is hidden.
     */
    private void showPremiumServices() {
        ViewGroup mainViewGroup = findViewById(ResourceIds.mainLayout);
        final PremiumServiceView premiumServiceView = new PremiumServiceView(this, null);
        premiumServiceView.bind(new PremiumServiceItem(this, PremiumServiceItem.Type.GROUP_CALL));
        premiumServiceView.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {
                premiumServiceView.openPremiumDetails();
            }

            @Override
            public void onDismissClick() {
                premiumServiceView.dismiss();
            }

            @Override
            public void onCancelClick() {
                premiumServiceView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean accepted) {
                // Removing the view here, after the animation, keeps the prompt visible until it
                // has finished closing.
                mainViewGroup.removeView(premiumServiceView);

                hideProgress();
            }
        });

        mainViewGroup.addView(premiumServiceView);
        premiumServiceView.show();

        // Changes the navigation bar color while the prompt is shown; nothing here changes it back
        // when the prompt closes.
        getWindow().setNavigationBarColor(DesignConstants.NAVIGATION_BAR_COLOR);
    }

    // Resize the avatar between the minimum header height and the full header height while scrolling.
    private void applyHeaderScroll(float scroll) {
        // Clamps the avatar size to the range headerMinHeight to headerHeight. With
        // headerMinHeight 100 and headerPadding 20, headerHeight is 140 and the avatar starts at
        // 120: a delta of +30 gives 150, clamped to 140; a delta of -50 from 120 gives 70, clamped
        // to 100.
        if (headerScroll == -1) {
            headerScroll = headerHeight - headerMargin;
        }
        float nextScroll = headerScroll + scroll;
        float newSize;
        if (nextScroll < DesignConstants.headerMinHeight) {
            newSize = DesignConstants.headerMinHeight;
        } else if (nextScroll > headerHeight) {
            newSize = headerHeight;
        } else {
            newSize = nextScroll;
        }
        // Skips the layout request when the clamped size did not change, such as continued
        // scrolling while already at a limit.
        if (newSize != headerScroll) {
            ViewGroup.LayoutParams avatarLayout = avatarView.getLayoutParams();
            avatarLayout.height = (int) newSize;
            // Width follows height so the avatar stays square.
            avatarLayout.width = avatarLayout.height;
            avatarView.requestLayout();
            headerScroll = newSize;
        }
    }

    //
    // Private methods
    //

    private void updateGroupView() {
        // Returns early before initView or while the screen is not resumed, so a reply that
        // arrives while paused draws nothing until a later call.
        if (!viewsReady || !resumed) {
            return;
        }

        // The name is read through the Contact type. The other fields are read from this.group,
        // which is the same object.
        final Contact group = this.group;
        if (group == null) {
            return;
        }

        titleText.setText(group.getName());
        if (this.group.getSubtitle() != null && !this.group.getSubtitle().isEmpty()) {
            subtitleText.setText(this.group.getSubtitle());
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);
        }
        // A group with an avatar shows the loaded large avatar, or the app default while that
        // image is still missing; a group without one shows the placeholder on a colored
        // background.
        if (this.group.getAvatar() != null) {
            placeholderView.setVisibility(View.GONE);
            if (this.groupAvatar != null) {
                avatarView.setImageBitmap(this.groupAvatar);
            } else {
                avatarView.setImageBitmap(getTwinmeApplication().getDefaultAvatar());
            }

        } else {
            placeholderView.setVisibility(View.VISIBLE);
            avatarView.setBackgroundColor(DesignConstants.AVATAR_BACKGROUND_COLOR);
        }

        descriptionText.setText(this.group.getDescription());
        avatarImage.setImages(this, null, new BitmapConfig(groupImage, 0.5f, 0.5f, 0.5f));

        // The add text stays tappable when dimmed; onAddMemberClick shows the explanation dialog
        // in that case.
        if (canInvite) {
            addText.setAlpha(1.0f);
        } else {
            addText.setAlpha(0.5f);
        }

        // Transfer and capability rows appear only for the group's owner.
        if (this.group.isOwner()) {
            transferLabel.setVisibility(View.VISIBLE);
            transferButton.setVisibility(View.VISIBLE);
            capabilitiesButton.setVisibility(View.VISIBLE);
        } else {
            transferLabel.setVisibility(View.GONE);
            transferButton.setVisibility(View.GONE);
            capabilitiesButton.setVisibility(View.GONE);
        }

        ViewTreeObserver viewTreeObserver = this.bottomContainer.getViewTreeObserver();
        // Waits for a full layout pass because the clean-up row's position and height are only
        // known afterwards. Each updateGroupView call adds a new listener, and each one removes
        // itself after one run.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                View cleanUpView = findViewById(ResourceIds.cleanUpView);
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // The sheet is at least as tall as the visible window. Example: the clean-up row
                // at y 900 with height 60 gives a bottom of 960; with a visible frame 1800 tall,
                // 1800 is used, and the sheet height becomes 1800 + headerHeight.
                int bottom = (int) (cleanUpView.getHeight() + cleanUpView.getY());
                if (bottom < rect.height()) {
                    bottom = rect.height();
                }
                ViewGroup.LayoutParams params = bottomContainer.getLayoutParams();
                params.height = bottom + headerHeight;
                bottomContainer.requestLayout();
            }
        });

        // Runs after the group fields are shown so button alphas use the same group and member
        // count.
        updateButtons();
    }

    @Override
    public void onGroupsLoaded(List contacts) {
        // Completes the invitation started in onActivityResult: the contacts returned by
        // getContacts are filtered to the selected id and invited. A contact list that arrives
        // while nothing is selected is ignored.
        if (selectedContactId != null) {
            List selectContacts = AddGroupMemberActivity.filterContacts(contacts, selectedContactId);
            groupService.inviteContacts(selectContacts);
            // Cleared so a later contact load does not send the same invitation twice.
            selectedContactId = null;
        }
    }

    @Override
    public void initDimensions() {
        // Header height is the minimum avatar height plus padding on both sides; with
        // headerMinHeight 100 and headerPadding 20 it is 140 and the margin 20.
        headerMargin = DesignConstants.headerPadding;
        headerHeight = DesignConstants.headerMinHeight + 2 * DesignConstants.headerPadding;
    }

    @Override
    public void showNoGroupView() {
        noGroupView.setVisibility(View.VISIBLE);
        headerView.setVisibility(View.GONE);
    }

    @Override
    public void onGroupRemoved(Group2 subject, UUID groupId) {
        // Closes only when the removed group's id matches the displayed group; with no group
        // loaded yet the event is ignored.
        if (group != null && group.getId().equals(groupId)) {

            finish();
        }
    }

    @Override
    public void onGroupDeleted(UUID groupId) {
        // Closes at once if visible; otherwise the flag makes the next onResume close the screen.
        if (groupId.equals(this.groupId)) {
            groupDeleted = true;
            if (resumed) {
                finish();
            }
        }
    }

    @Override
    public void onGroupLoaded(Group2 subject, Bitmap avatar) {
        group = subject;
        if (group.isDeleted() && resumed) {
            finish();
            return;
        }

        groupAvatar = avatar;

        String groupDescription = group.getDescription();
        // A missing description falls back to the app's default name for the label.
        if (groupDescription == null) {
            groupDescription = getTwinmeApplication().getDefaultName();
        }

        groupLabel = groupDescription;
        groupService.getGroupImage(group, (Bitmap image) -> {
            groupImage = image;
            if (groupImage == null) {
                groupImage = getTwinmeApplication().getDefaultGroupAvatar();
            }

            updateGroupView();
        });
    }

    @Override
    public void onGroupUpdated(Group2 subject, List members, ConversationService.DescriptorState state) {
        group = subject;
        groupState = state;

        if (group.isMember()) {
            inviteText.setVisibility(View.VISIBLE);
            membersContainer.setVisibility(View.VISIBLE);

            String groupDescription = group.getDescription();
            if (groupDescription == null) {
                groupDescription = getTwinmeApplication().getDefaultName();
            }

            groupLabel = groupDescription;
            // Both conditions are needed: the invite permission alone does not enable adding
            // members unless the state is JOINED.
            canInvite = state.hasPermission(ConversationService.Permission.INVITE_MEMBER) && state.getState() == ConversationService.DescriptorState.State.JOINED;
        } else {
            noGroupView.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            avatarView.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
            layoutParams.width = DesignConstants.headerMinHeight;
            layoutParams.height = DesignConstants.headerMinHeight;
            avatarView.requestLayout();

            // Resets what the superclass shows for the group before the default images are set.
            clearGroupDisplay();

            setHomeEnabled(true);
            showBackButton(true);

            groupAvatar = getTwinmeApplication().getDefaultAvatar();
            groupLabel = getTwinmeApplication().getDefaultName();
            groupImage = getTwinmeApplication().getDefaultGroupAvatar();
            canInvite = false;
        }

        if (group.isMember()) {
            // The steps are chained so member avatars load only after the group image and, when
            // needed, the large avatar have arrived.
            groupService.getGroupImage(subject, (Bitmap image) -> {
                groupImage = image;
                if (groupImage == null) {
                    groupImage = getTwinmeApplication().getDefaultGroupAvatar();
                }

                // Load the large group avatar only when it is not known yet.
                if (groupAvatar == null) {
                    groupService.loadLargeGroupAvatar(subject, (Bitmap largeGroupAvatar) -> {
                        groupAvatar = largeGroupAvatar;

                        loadMemberAvatars(subject, members);
                    });
                } else {
                    loadMemberAvatars(subject, members);
                }
            });
        } else {
            loadMemberAvatars(subject, members);
        }
    }

    //
    // Override AbstractGroupActivity methods
    //

    @Override
    public void updateColors() {
        // Superclass colors are applied first; the field-based views are skipped until initView
        // has found them.
        super.updateColors();

        if (!viewsReady) {
            return;
        }

        titleText.setTextColor(DesignConstants.textColor);
        subtitleText.setTextColor(DesignConstants.textColor);
        callBadge.setColor(DesignConstants.callBadgeColor);
        callText.setTextColor(DesignConstants.textColor);
        badgeView.setColor(DesignConstants.BADGE_COLOR);
        badgeText.setTextColor(DesignConstants.textColor);
        counterView.setColor(DesignConstants.COUNTER_COLOR);
        counterText.setTextColor(DesignConstants.textColor);
        inviteText.setTextColor(DesignConstants.textColor);
        addText.setTextColor(DesignConstants.getMainColor());
        memberCountText.setTextColor(DesignConstants.textColor);
        descriptionText.setTextColor(DesignConstants.textColor);
        transferLabel.setTextColor(DesignConstants.textColor);
        roleText.setTextColor(DesignConstants.textColor);
        roleIcon.setColorFilter(DesignConstants.iconColor);
        infoText.setTextColor(DesignConstants.textColor);
        infoIcon.setColorFilter(DesignConstants.iconColor);
        addMemberText.setTextColor(DesignConstants.textColor);
        leaveText.setTextColor(DesignConstants.textColor);
        cleanUpText.setTextColor(DesignConstants.textColor);
        filesText.setTextColor(DesignConstants.textColor);
        filesIcon.setColorFilter(DesignConstants.iconColor);
        exportText.setTextColor(DesignConstants.textColor);
        exportIcon.setColorFilter(DesignConstants.iconColor);
        settingsText.setTextColor(DesignConstants.textColor);
        settingsIcon.setColorFilter(DesignConstants.iconColor);
        emptyText.setTextColor(DesignConstants.textColor);
    }

    @Override
    public void updateFonts() {
        // Same guard as updateColors; initView calls this again once the views exist.
        super.updateFonts();

        if (!viewsReady) {
            return;
        }

        DesignConstants.setFont(titleText, DesignConstants.titleFont);
        DesignConstants.setFont(subtitleText, DesignConstants.SUBTITLE_FONT);
        DesignConstants.setFont(callText, DesignConstants.bodyFont);
        DesignConstants.setFont(badgeText, DesignConstants.bodyFont);
        DesignConstants.setFont(counterText, DesignConstants.bodyFont);
        DesignConstants.setFont(inviteText, DesignConstants.semiBoldFont);
        DesignConstants.setFont(addText, DesignConstants.labelFont);
        DesignConstants.setFont(memberCountText, DesignConstants.semiBoldFont);
        DesignConstants.setFont(descriptionText, DesignConstants.regularFont);
        DesignConstants.setFont(transferLabel, DesignConstants.semiBoldFont);
        DesignConstants.setFont(roleText, DesignConstants.regularFont);
        DesignConstants.setFont(infoText, DesignConstants.regularFont);
        DesignConstants.setFont(addMemberText, DesignConstants.semiBoldFont);
        DesignConstants.setFont(leaveText, DesignConstants.regularFont);
        DesignConstants.setFont(cleanUpText, DesignConstants.semiBoldFont);
        DesignConstants.setFont(filesText, DesignConstants.regularFont);
        DesignConstants.setFont(exportText, DesignConstants.regularFont);
        DesignConstants.setFont(settingsText, DesignConstants.regularFont);
        DesignConstants.setFont(emptyText, DesignConstants.SMALL_FONT);
    }

    @Override
    public void updateButtons() {
        // Call and video are full opacity only when no call is active and, once a group is loaded,
        // the media permission exists and the member count is not 1 and at most 8. With 3 members
        // the button is bright; with 1 or 9 it is dimmed; before the group loads only the
        // active-call check applies.
        if (getTwinmeApplication().getActiveCall() == null && (group == null || (group.getPermissions().hasAudio() && members.size() != 1 && members.size() <= 8))) {
            callButton.setAlpha(1.0f);
        } else {
            callButton.setAlpha(0.5f);
        }

        if (getTwinmeApplication().getActiveCall() == null && (group == null || (group.getPermissions().hasVideo() && members.size() != 1 && members.size() <= 8))) {
            videoButton.setAlpha(1.0f);
        } else {
            videoButton.setAlpha(0.5f);
        }

        // Chat is dimmed only for a loaded group with exactly one member; zero members or a
        // missing group leaves it bright.
        if (group != null && members.size() == 1) {
            chatButton.setAlpha(0.5f);
        } else {
            chatButton.setAlpha(1.0f);
        }
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from onAddMemberClick. Only the contact-selection extra decides
        // whether anything happens; resultCode is not consulted.
        if (requestCode == 1) {

            selectedContactId = data != null ? data.getStringExtra("org.evroren.device.android.twinme.ContactSelection") : null;

            if (selectedContactId != null) {
                // The contact list arrives later in onGroupsLoaded, which performs the invitation.
                groupService.getContacts();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before initView because initView passes the service to the member adapter.
        groupService = new GroupService(this, getTwinmeContext(), this);

        hideProgress();

        String intentId = getIntent().getStringExtra("org.evroren.device.android.twinme.GroupId");
        if (intentId != null) {
            // UUID.fromString throws on a malformed id; a missing extra leaves groupId null.
            groupId = UUID.fromString(intentId);
        }

        initView();
    }

    @Override
    protected void onDestroy() {
        // The service is released before the superclass tears the activity down.
        groupService.dispose();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Scrolls by headerMargin once after the first layout, so the scroll listener's first
        // event sees no movement, as traced on its seed value.
        if (scrollView != null && !scrolledToHeader) {
            scrolledToHeader = true;
            ShowGroupActivity showGroupActivity = this;

            scrollView.post(() -> {
                showGroupActivity.scrollView.scrollBy(0, headerMargin);
            });
        }

        // Handles a deletion reported while paused; the screen closes before asking for the group
        // again.
        if (groupDeleted) {
            finish();
            return;
        }

        if (groupId != null) {
            // The group is requested on every resume, so returning from edit or settings screens
            // brings fresh data through the service callbacks.
            groupService.getGroup(groupId, true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Records only the first focus gain after the views exist; later focus changes leave the
        // flag as it is.
        if (hasFocus && viewsReady && !focusReceived) {
            markFocusReceived();
        }
    }

}
