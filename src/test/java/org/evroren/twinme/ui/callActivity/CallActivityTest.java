/*
 * One Robolectric test that grants camera and audio permissions, stores a contact Alice with a
 * peer twincode, and opens CallActivity with the contact id and OUTGOING_CALL mode. It then hands
 * the screen the permission answer and polls the services the application started until one
 * carries the outgoingCall action with the contact's id.
 */
package org.evroren.twinme.ui.callActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.services.CallService;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.model.Group;
import app.util2.ActivityHost;
import twincode.TwincodeOutbound;

/**
 * The in-call screen opened the way the contact screen opens it asks the call service for an
 * outgoing call to the contact. The screen is not made visible (its first layout pass never ends
 * under Robolectric's vsync); the permissions come as the system's answer to its request.
 */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    @Test
    public void startsTheOutgoingCall() throws InterruptedException {

        Application application = RuntimeEnvironment.getApplication();
        // Without these grants, the permission answer given later would not match the system's
        // state.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        LinkedBlockingQueue<Group> stored = new LinkedBlockingQueue<>();
        TwinmeApplicationImpl.getInstance(application).getTwinmeContext().getRepositoryService().createObject(Group.SCHEMA,
                RepositoryService.AccessMode.PRIVATE, contact -> {
                    contact.setName("Alice");
                    // Gives the contact a peer twincode outbound with a random id and an empty
                    // attribute list.
                    contact.setPeerTwincodeOutbound(new TwincodeOutbound(UUID.randomUUID(), new ArrayList<>(), false));
                }, (CopyResult result, Group contact) -> stored.add(contact));
        // Waits up to 10 seconds for the repository callback; null means the contact was not
        // stored.
        Group contact = stored.poll(10, TimeUnit.SECONDS);
        assertNotNull(contact);

        Intent intent = new Intent(application, CallActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactId", contact.getId().toString());
        intent.putExtra("org.evroren.device.android.twinme.CallMode", CallStatus.OUTGOING_CALL);
        CallActivity activity = Robolectric.buildActivity(CallActivity.class, intent).create().start().resume().get();
        // Hands the screen the camera and audio items, as the system's answer to its permission
        // request would.
        activity.onRequestPermissionsResult(new ActivityHost.ActionItem[] {ActivityHost.ActionItem.CAMERA, ActivityHost.ActionItem.RECORD_AUDIO});

        Intent started = null;
        // Up to 100 rounds of 50 ms; each runs pending UI tasks, then takes started services until
        // one has the outgoingCall action, skipping the others.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            ShadowLooper.runUiThreadTasks();
            for (Intent next = shadowOf(application).getNextStartedService(); next != null && started == null;
                 next = shadowOf(application).getNextStartedService()) {
                if ("outgoingCall".equals(next.getAction())) {
                    started = next;
                }
            }
        }
        assertNotNull("no outgoingCall", started);
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        // The call service receives the contact id as a string extra.
        assertEquals(contact.getId().toString(), started.getStringExtra("contactId"));
    }
}
