package org.evroren.twinme.ui.contacts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ParsedUri;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.model.Group;
import app.model.Profile;
import core.AvatarLoader;
import core.ServiceImpl;
import p8.ConnectionMethod;
import server.ServerStandIn;
import app.camera.CameraPreview;
import tools.ToolConfig;

/**
 * Two devices on the server stand-in: the app's own context (its screens) and a peer's context.
 */
public final class Devices {

    /**
     * What a test does on the two devices.
     */
    public interface Job {

        void run(AvatarLoader context, ServiceImpl peer) throws Exception;
    }

    public interface Check {

        boolean holds() throws Exception;
    }

    private Devices() {
    }

    /**
     * Runs the job with the server stand-in, the app's context (profile Bob) and a peer's (Alice).
     */
    public static void withPeer(Job job) throws Exception {

        ServerStandIn server = new ServerStandIn(7474);
        server.start();
        ServiceImpl peer = null;
        ServiceImpl context = (ServiceImpl) TwinmeApplicationImpl.getInstance(RuntimeEnvironment.getApplication()).getTwinmeContext();
        try {
            connect(context, "Bob");
            peer = peer("Alice");
            job.run(context, peer);
        } finally {
            if (peer != null) {
                peer.stop();
            }
            // The next test's application has its own context: this one leaves the server.
            context.stop();
            server.stop();
        }
    }

    public static <T> T await(LinkedBlockingQueue<T> queue) throws InterruptedException {

        T value = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(value);
        return value;
    }

    /**
     * Runs the main looper until the condition holds; it is asked once a round (it may take what it reads).
     */
    public static void waitFor(Check condition) throws Exception {

        boolean holds = condition.holds();
        for (int i = 0; i < 200 && !holds; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            holds = condition.holds();
        }
        assertTrue(holds);
    }

    /**
     * The object of the schema that the context stores, made by the initializer.
     */
    public static <T extends RepositoryService.RepositoryObject> T store(AvatarLoader context, RepositoryService.Schema<T> schema,
                                                                         RepositoryService.Initializer<T> initializer) throws InterruptedException {

        LinkedBlockingQueue<T> stored = new LinkedBlockingQueue<>();
        context.getRepositoryService().createObject(schema, RepositoryService.AccessMode.PRIVATE, initializer, (result, object) -> stored.add(object));
        return await(stored);
    }

    /**
     * The context connected, with a profile of the name.
     */
    public static AvatarLoader connect(AvatarLoader context, String name) throws InterruptedException {

        context.connect();
        for (int i = 0; i < 600 && !context.isConnected(); i++) {
            Thread.sleep(50);
        }
        LinkedBlockingQueue<Profile> profiles = new LinkedBlockingQueue<>();
        context.addObserver(new AvatarLoader.DefaultObserver() {
            @Override
            public void onCreateProfile(long requestId, Profile profile) {
                profiles.add(profile);
            }
        });
        ((ServiceImpl) context).createProfile(context.newRequestId(), name, null);
        await(profiles);
        return context;
    }

    public static AvatarLoader app(String name) throws InterruptedException {

        return connect(TwinmeApplicationImpl.getInstance(RuntimeEnvironment.getApplication()).getTwinmeContext(), name);
    }

    public static ServiceImpl peer(String name) throws Exception {

        Application application = RuntimeEnvironment.getApplication();
        ToolConfig toolConfig = new ToolConfig();
        try (InputStream inputStream = application.getResources().openRawResource(R.raw.tool)) {
            toolConfig.load(inputStream);
        }
        ServiceImpl peer = new ServiceImpl(application, toolConfig.getProxyConfig(), name);
        connect(peer, name);
        return peer;
    }

    public static List<Group> contacts(AvatarLoader context) throws InterruptedException {

        LinkedBlockingQueue<List<Group>> contacts = new LinkedBlockingQueue<>();
        context.getContacts((status, list) -> contacts.add(list));
        return await(contacts);
    }

    /**
     * The contacts of the context once count of them have their peer.
     */
    public static List<Group> paired(AvatarLoader context, int count) throws InterruptedException {

        List<Group> contacts = contacts(context);
        for (int i = 0; i < 200 && contacts.stream().filter(Group::hasPeer).count() < count; i++) {
            Thread.sleep(50);
            contacts = contacts(context);
        }
        return contacts;
    }

    /**
     * The peer makes a contact with the twincode, as a scanned or typed invitation does.
     */
    public static void invite(ServiceImpl peer, UUID twincodeId) throws InterruptedException {

        LinkedBlockingQueue<Object> created = new LinkedBlockingQueue<>();
        peer.createContact(new ParsedUri(ParsedUri.Kind.Invitation, twincodeId), ConnectionMethod.QR_CODE, (status, contact) -> created.add(status));
        await(created);
    }

    /**
     * The peer makes count contacts with my profile, as scanning its code does; both sides have them.
     */
    public static void pair(AvatarLoader context, ServiceImpl peer, int count) throws InterruptedException {

        LinkedBlockingQueue<List<Profile>> profiles = new LinkedBlockingQueue<>();
        context.getProfiles((status, list) -> profiles.add(list));
        UUID twincodeId = await(profiles).get(0).getTwincodeOutboundId();
        for (int i = 0; i < count; i++) {
            invite(peer, twincodeId);
        }
        paired(peer, count);
        paired(context, count);
    }

    /**
     * The text view, the view itself or one inside it, that shows the text.
     */
    public static View findText(View view, String text) {

        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A square picture of a QR code as a camera held so that it reads it: zxing misses a few codes
     * upright (a data run taken for a finder pattern), which it reads turned a quarter.
     */
    public static byte[] readable(byte[] data, int size) {

        if (CameraPreview.decodeQrCode(data, size, size) != null) {
            return data;
        }
        byte[] turned = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            turned[(i % size) * size + size - 1 - i / size] = data[i];
        }
        return turned;
    }

    /**
     * The luminance of a square picture of the QR code of the text, as the camera hands frames on.
     */
    public static byte[] picture(String text, int size) throws WriterException {

        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] data = new byte[size * size];
        for (int i = 0; i < data.length; i++) {
            data[i] = matrix.get(i % size, i / size) ? 0 : (byte) 255;
        }
        return readable(data, size);
    }

    /**
     * The text of the QR code the view shows, once it shows one.
     */
    public static String shown(ImageView view) throws Exception {

        waitFor(() -> view.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Color.red(bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth()));
        }
        return CameraPreview.decodeQrCode(readable(data, bitmap.getWidth()), bitmap.getWidth(), bitmap.getHeight());
    }
}
