/*
 * Shows and edits the capability settings of one group. onCreate reads the group id from an intent
 * extra, builds the list, and creates a GroupService with this activity as its observer. Each
 * onResume asks the service for the group, and onGroupUpdated passes the group's permissions to
 * the inherited setCapabilities. onPause writes back only what the inherited change flags mark:
 * access and call mode, plus a one-range schedule if the schedule changed. The service is released
 * in onDestroy, so it stays usable in onPause.
 */
package org.evroren.twinme.ui.groups;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.evroren.evroren.ConversationService;

import org.evroren.device.android.twinme.R;

import common.AbstractCapabilitiesActivity;
import adapters.CapabilitiesAdapter;

import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import app.model.PeerInfo;

import schedule.DateTime;
import schedule.DateTimeRange;
import schedule.Schedule;

import app.contacts.EventRegistry;
import app.contacts.GroupService;
import app.contacts.Navigator;

import app.style.DesignConstants;

public class GroupCapabilitiesActivity extends AbstractCapabilitiesActivity implements GroupService.Observer {
    /**
     * Stays null when the extra is missing; onResume then skips the lookup.
     */
    private UUID groupId;
    private GroupService groupService;
    private boolean contentReady = false;
    @SuppressWarnings("FieldCanBeLocal")
    private final boolean readOnly = false;
    @SuppressWarnings("FieldCanBeLocal")
    private Group2 group;

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra carries the group id as a UUID string.
        String id = getIntent().getStringExtra("org.evroren.device.android.twinme.GroupId");
        if (id != null) {
            // UUID.fromString throws IllegalArgumentException for a malformed string.
            this.groupId = UUID.fromString(id);

        } else {
            // finish() only schedules the close, so execution goes on and still creates
            // groupService, which onDestroy disposes.
            finish();
        }
        initViews();

        groupService = new GroupService(this, getTwinmeContext(), this);
    }

    @Override
    protected void onDestroy() {
        groupService.dispose();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Both flags and the values copied below are inherited fields; with no change flagged,
        // nothing is written.
        if (capabilitiesUpdated || scheduleUpdated) {
            capabilities.setAccessMode(accessMode);
            capabilities.setCallMode(callMode);
            if (scheduleUpdated) {
                final DateTime beginTime = new DateTime(startDate, startHour);
                final DateTime endTime = new DateTime(endDate, endHour);
                // The schedule holds exactly one range, from startDate/startHour to
                // endDate/endHour, in the device's default time zone.
                final Schedule schedule = new Schedule(false, TimeZone.getDefault(), Collections.singletonList(new DateTimeRange(beginTime, endTime)));
                capabilities.setSchedule(schedule);
            }

            // Runs before super.onPause(), while the service is still live; only the capabilities
            // argument is supplied.
            groupService.updateGroup(null, null, null, null, null, capabilities);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (groupId != null) {
            // Refetched on each resume so edits made elsewhere show up; the result arrives through
            // onGroupUpdated.
            groupService.getGroup(groupId, false);
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.group_capabilities_activity);
        restoreBarColors();

        setToolBar(R.id.group_capabilities_toolbar_image);

        showToolBar(true);
        showBackButton(true);
        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        setTitle(getString(R.string.group_capabilities_activity_title));

        applyInsets(R.id.group_capabilities_main, R.id.group_capabilities_toolbar_image, R.id.group_capabilities_recycler_view, DesignConstants.MAIN_COLOR, false);

        capabilitiesAdapter = new CapabilitiesAdapter(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView listView = findViewById(R.id.group_capabilities_recycler_view);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(capabilitiesAdapter);
        listView.setItemAnimator(null);
        listView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        progressBar = findViewById(R.id.group_capabilities_progress_bar);

        contentReady = true;
    }

    @Override
    public boolean isGroupCapabilities() {
        // Reports the group variant to the inherited capabilities screen.
        return true;
    }

    //
    // GroupService.Observer Interface
    //

    @Override
    public void onRegisterEvents() {
        EventRegistry.registerEvents(this);
    }

    @Override
    public void onConnectionChanged() {
    }

    @Override
    public void onGroupRemoved(@NonNull Group2 group, @NonNull UUID groupId) {
        // Closes the screen when its group is removed.
        finish();
    }

    @Override
    public void onGroupUpdated(@NonNull Group2 group, List originators, ConversationService.DescriptorState capabilities) {
        // The screen shows the capabilities saved on the owner's twincode.
        this.group = group;
        // The DescriptorState argument is not used; the values come from group.getPermissions().
        setCapabilities(group.getPermissions());
    }

    @Override
    public void onMemberRemoved(@NonNull Group2 group, @NonNull UUID memberTwincodeId) {
    }

    @Override
    public void onDescriptorInfo(ConversationService.Descriptor descriptor, ConversationService.DescriptorInfo info) {
    }

    @Override
    public void onGroupsLoaded(@NonNull List groupMembers) {
    }

    @Override
    public void onContactInfoChanged(ContactInfo contactInfo) {
    }

    @Override
    public void onContactAvatar(@NonNull ContactInfo contactInfo, @NonNull Bitmap avatar) {
        // Hands the new avatar to the shared event registry.
        EventRegistry.updateContactAvatar(this, contactInfo, avatar);
    }

    @Override
    public void onGroupAvatarLoaded(@NonNull Group group, Bitmap avatar) {
    }

    @Override
    public void onGroupAvatarUpdated(@NonNull Group group, Bitmap avatar) {
    }

    @Override
    public void onGroupDeleted(@NonNull UUID groupId) {
    }

    @Override
    public void onPermissionsChanged(@NonNull Group2 group, ConversationService.DescriptorState capabilities) {
    }

    @Override
    public void onMemberSelected(@NonNull UUID memberTwincodeId) {
        // Opens the member screen for the chosen twincode.
        Navigator.openMember(this, memberTwincodeId);
    }

    @Override
    public void onEntity(PeerInfo participant) {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onRefresh() {
    }
}
