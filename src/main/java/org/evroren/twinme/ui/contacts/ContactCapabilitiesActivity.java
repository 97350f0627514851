/*
 * Shows which kinds of calls a contact is allowed to make and saves the user's choices. onCreate
 * reads the contact id from the intent and asks ContactService to load the contact, and
 * onContactLoaded answers by parsing the capabilities stored on the contact's twincode into local
 * flags. initViews builds the list, whose adapter reads and writes those flags through the
 * CapabilityMenu callbacks. The contact can load before or after initViews, so viewCreated records
 * whether there is an adapter to refresh. onPause writes the edited flags back into the
 * capabilities object and sends it to the service.
 */
package org.evroren.twinme.ui.contacts;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import services.ContactService;
import app.contacts.Navigator;
import app.model.CallCapabilities;
import app.model.Group;
import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.style.DesignConstants;

import org.evroren.twinme.ui.TwinmeBaseActivity;

import adapters.CapabilitiesAdapter;
import capabilities.ContactAdapter;

import schedule.Schedule;
import schedule.TimeOfDay;
import schedule.TimeRange;

import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Acts both as the service's observer and as the adapter's source of switch state, so every load,
 * edit and save goes through this one activity.
 */
public class ContactCapabilitiesActivity extends TwinmeBaseActivity implements ContactService.Observer, CapabilitiesAdapter.CapabilityMenu {

    private final boolean ENABLED = false;

    private boolean viewCreated = false;
    private ContactService contactService;
    private Group contact;
    private ContactAdapter adapter;
    /**
     * Parsed from the contact's twincode attribute when the contact loads; onPause changes it in
     * place and sends it back.
     */
    private CallCapabilities callCapabilities;
    /**
     * Working copies of the capability flags that the switches edit; they reach callCapabilities
     * only in onPause.
     */
    private boolean audioAllowed;
    private boolean videoAllowed;
    private boolean groupCallAllowed;
    private boolean zoomAllowed;
    /**
     * Set once a switch is changed on this screen.
     */
    private boolean modified = false;
    private boolean scheduleEnabled = false;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    //
    // Implement CapabilitiesAdapter.CapabilityMenu methods
    //

    @Override
    public boolean isCapabilityEnabled(int capabilityId) {

        // Any id other than 1 reads the video flag, so an id of 2 returns videoAllowed.
        return capabilityId == 1 ? audioAllowed : videoAllowed;
    }

    @Override
    public void setCapabilityEnabled(int capabilityId, boolean value) {

        // Uses the same mapping as isCapabilityEnabled, so a switch always reads back the flag it
        // wrote.
        if (capabilityId == 1) {
            audioAllowed = value;
        } else {
            videoAllowed = value;
        }
        // Marks the screen as edited so that onPause saves the capabilities.
        modified = true;
    }

    @Override
    public void onContactLoaded(Group contact, Bitmap avatar) {

        this.contact = contact;
        // A contact with no twincode, or a twincode without the attribute, gets a new
        // CallCapabilities built with its default values.
        String capabilities = contact.getTwincode() == null ? null : (String) contact.getTwincode().getAttribute(CallCapabilities.ATTRIBUTE);
        if (capabilities == null) {
            callCapabilities = new CallCapabilities();

        } else {
            callCapabilities = new CallCapabilities(capabilities);
        }
        audioAllowed = callCapabilities.hasAudio();
        videoAllowed = callCapabilities.hasVideo();
        groupCallAllowed = callCapabilities.isGroupCallAllowed();
        zoomAllowed = callCapabilities.isZoomAllowed();

        // The adapter exists only after initViews, so a contact loaded earlier just updates
        // the fields.
        if (viewCreated) {
            adapter.refresh();
        }
    }

    @Override
    public void onContactDeleted(Group contact, Bitmap avatar) {

        finish();
    }

    @Override
    public void onClose() {

        finish();
    }

    @Override
    public void onTwincodeUpdated(UUID twincodeId) {

        // Opens the twincode screen for the id the service reports as updated.
        Navigator.showTwincode(this, twincodeId);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        contactService = new ContactService(this, getTwinmeContext(), this);

        // Without this extra there is no contact to load, so the activity finishes at once; a
        // malformed value makes UUID.fromString throw IllegalArgumentException.
        String contactId = getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId");
        if (contactId != null) {
            contactService.getContact(UUID.fromString(contactId));
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {

        // Disposes of the service before the base class tears down the activity.
        contactService.dispose();

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // The update is sent only when a switch changed or a schedule is set, so simply opening
        // and leaving the screen writes nothing.
        if (modified || scheduleEnabled) {
            callCapabilities.setAudio(audioAllowed);
            callCapabilities.setVideo(videoAllowed);
            if (scheduleEnabled) {
                TimeOfDay start = new TimeOfDay(startHour, startMinute);
                TimeOfDay end = new TimeOfDay(endHour, endMinute);
                // Builds a schedule holding one time range from the start time to the end time, in
                // the device's default time zone.
                Schedule schedule = new Schedule(false, TimeZone.getDefault(), Collections.singletonList(new TimeRange(start, end)));
                callCapabilities.setSchedule(schedule);
            }

            // The third argument is passed as null.
            contactService.updateCapabilities(contact, callCapabilities, null);
        }

        super.onPause();
    }

    @Override
    protected void initViews() {

        setContentView(PrimaryResourceIds.contact_capabilities_activity);
        initWindow();
        setToolBar(ResourceIds.contact_capabilities_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        findViewById(ResourceIds.content_layout).setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        setTitle(getString(ResourceIds2.contact_capabilities_activity_title));
        applyInsets(ResourceIds.content_layout, ResourceIds.contact_capabilities_activity_tool_bar, ResourceIds.contact_capabilities_activity_list_view, DesignConstants.NAVIGATION_BAR_COLOR, false);

        // Setup the adapter to display the list of capabilities.
        adapter = new ContactAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView recyclerView = (RecyclerView) findViewById(ResourceIds.contact_capabilities_activity_list_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Without an item animator, a refresh after the contact loads redraws the rows with no
        // change animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        progressBar = (ProgressBar) findViewById(ResourceIds.contact_capabilities_activity_progress_bar);

        // Set only after the adapter exists, so that onContactLoaded calls refresh only on a real
        // adapter.
        viewCreated = true;
    }

}
