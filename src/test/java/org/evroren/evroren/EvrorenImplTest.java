package org.evroren.evroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.evroren.device.android.twinme.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import core.ConnectionStatus;
import server.ServerStandIn;
import tools.ToolConfig;

/**
 * The library root's observers: queued until the service is ready, then told the state once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EvrorenImplTest {

    private ServerStandIn server;
    private EvrorenImpl evrorenImpl;

    /**
     * Records onPrepared, each connection status and the other callbacks as strings, in the order
     * they arrive.
     */
    private static final class Recorder implements EvrorenService.Observer {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onPrepared() {
            events.add("prepared");
        }

        @Override
        public void onConnectionStatusChange(@NonNull ConnectionStatus status) {
            // Uses the enum's name, so the status appears as "CONNECTED" in the recorded list.
            events.add(status.name());
        }

        @Override
        public void onConfigLoaded() {
            events.add("configLoaded");
        }

        @Override
        public void onResumed() {
            events.add("resumed");
        }

        /**
         * A 10-second timeout appends null and stops the loop, so a missing event shows up as a
         * trailing null and fails the assertions.
         */
        List<String> until(String last) throws InterruptedException {
            List<String> list = new ArrayList<>();
            String event;
            do {
                event = events.poll(10, TimeUnit.SECONDS);
                list.add(event);
            } while (event != null && !event.equals(last));
            return list;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new ServerStandIn(0);
        server.start();
        ToolConfig toolConfig = new ToolConfig();
        try (InputStream inputStream = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.tool)) {
            toolConfig.load(inputStream);
        }
        toolConfig.load(new ByteArrayInputStream(("server.port=" + server.getPort()).getBytes(StandardCharsets.UTF_8)));
        // Not started here; the test adds its observers first and then calls start().
        evrorenImpl = new EvrorenImpl(RuntimeEnvironment.getApplication(), toolConfig.getProxyConfig(), "observers");
    }

    @After
    public void tearDown() throws Exception {
        evrorenImpl.stop();
        server.stop();
    }

    @Test
    public void observersGetTheStateOnce() throws Exception {
        Recorder early = new Recorder();
        evrorenImpl.addObserver(early);
        // The same observer is added twice before start, which tests that duplicates still get
        // "prepared" only once.
        evrorenImpl.addObserver(early);
        evrorenImpl.start();

        // Queued before the service was ready: prepared once, then the session's events.
        List<String> events = early.until("resumed");
        assertEquals("prepared", events.get(0));
        assertEquals(1, Collections.frequency(events, "prepared"));
        // Only the last three events are fixed, so other events may sit between "prepared" and
        // "CONNECTED".
        assertEquals(Arrays.asList("CONNECTED", "configLoaded", "resumed"), events.subList(events.size() - 3, events.size()));

        // A second add of a registered observer replays nothing; a new one gets the whole state.
        Recorder late = new Recorder();
        // Re-adding early must replay nothing, while late receives the whole state in order.
        evrorenImpl.addObserver(early);
        evrorenImpl.addObserver(late);
        assertEquals(Arrays.asList("prepared", "CONNECTED", "configLoaded", "resumed"), late.until("resumed"));
        // 200 ms of silence on early shows that the second add sent it nothing.
        assertNull(early.events.poll(200, TimeUnit.MILLISECONDS));
    }
}
