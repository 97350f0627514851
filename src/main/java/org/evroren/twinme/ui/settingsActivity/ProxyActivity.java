/*
 * Shows one of the user's proxies as a shareable QR code and link, and lets the user copy, share,
 * save or delete it. The proxy is looked up by the list index passed in the launch intent, each
 * time the screen resumes, and then handed to ProxyService for refreshing. The QR bitmap is drawn
 * only when the service reports the proxy's info through onProxyInfoChanged; saving reuses that
 * cached bitmap. Tapping the QR code or its badge toggles an enlarged view by fading the controls
 * and resizing the image in two timed steps. Saving waits for storage permission through the
 * pendingQrSave flag, which the permission callback clears.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.contacts.ProxyService;
import app.util2.ClipboardUtils;
import app.util2.QrCodeSaver;

import org.evroren.evroren.BaseService.CopyResult;
import app.util2.ActivityHost;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.utils.ProxyView;
import org.evroren.twinme.utils.RoundedView;

import core.ConnectionStatus;
import connection.Proxy;

public class ProxyActivity extends TwinmeBaseActivity implements ProxyService.ProxyServiceObserver {

    //
    // Private Fields
    //

    @Nullable
    private View addProxyButton;

    /**
     * Shows the proxy label; tapping it copies the prefixed share link, and it fades out with the
     * other controls while the QR code is enlarged.
     */
    @Nullable
    private TextView linkText;

    @Nullable
    private ImageView qrCodeImage;

    /**
     * Last QR bitmap built by updateQrCode, kept so saveQrCode can draw it into proxyView; it
     * stays null until the service has reported the proxy's info at least once.
     */
    @Nullable
    private Bitmap qrBitmap;

    @Nullable
    private View copyLinkButton;

    @Nullable
    private View saveQrButton;

    @Nullable
    private View qrBadge;

    /**
     * Parent of the QR image, cast to ViewGroup in animateQrLayout; its height is also used to
     * centre the enlarged QR code.
     */
    @Nullable
    private View cardView;

    /**
     * Created in onCreate after the views exist and disposed in onDestroy; this activity is both
     * its context and its observer.
     */
    @Nullable
    private ProxyService proxyService;

    /**
     * Proxy currently shown, resolved from proxyIndex in onResume; every action method returns
     * early while it is null.
     */
    @Nullable
    private Proxy proxy;

    /**
     * Off-screen composition of QR code, label and caption, laid out and drawn into a bitmap when
     * saving.
     */
    @Nullable
    private ProxyView proxyView;

    /**
     * The three sizes below are filled at the end of initView from the design ratios and drive
     * toggleQrCode: collapsed margin and size restore the initial layout, while expandedTopMargin
     * is used as the enlarged side length.
     */
    private float collapsedTopMargin = 0;
    private float expandedQrSize = 0;
    private float expandedTopMargin = 0;
    private boolean qrExpanded = false;
    /**
     * Position in the user proxy list from the launch intent; -1 means no proxy was given, so
     * onResume looks nothing up.
     */
    private int proxyIndex = -1;
    /**
     * Set before a storage permission request and cleared when it is answered, so a permission
     * result caused by some other request never triggers a save.
     */
    private boolean pendingQrSave = false;

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The index is read and the views are built before the service is created, so any observer
        // callback it delivers finds the fields already set.
        super.onCreate(savedInstanceState);

        proxyIndex = getIntent().getIntExtra("org.evroren.device.android.twinme.Proxy", -1);

        initView();

        proxyService = new ProxyService(this, getTwinmeContext(), this);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        proxyService.dispose();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The proxy is fetched again on every resume, so the screen follows the list as it stands
        // now; an index past the end leaves the previous proxy in place.
        if (proxyIndex != -1) {
            List<Proxy> proxies = getTwinmeContext().getEvrorenImpl().getProxyOwner().getProxyManager().getUserProxies();
            if (proxyIndex < proxies.size()) {
                this.proxy = proxies.get(proxyIndex);
            }

            if (this.proxy != null) {
                proxyService.refreshProxy(this.proxy);
            }
        }
    }

    //
    // Implement ProxyService.ProxyServiceObserver methods
    //

    @Override
    public void onProxyUpdateEmpty() {

    }

    /**
     * Status, refresh and connection events are ignored; only deletion and info changes affect
     * this screen.
     */
    @Override
    public void onProxyStatusEmpty() {

    }

    @Override
    public void onProxyRefreshEmpty() {

    }

    /**
     * Deletion requested by removeProxy ends here: the activity closes only when the deleted proxy
     * equals the one shown.
     */
    @Override
    public void onProxyDeleted(@NonNull Proxy proxy) {

        if (proxy.equals(this.proxy)) {
            finish();
        }
    }

    /**
     * The QR code is drawn only when a result object is present and the event concerns the proxy
     * on screen; events for other proxies are ignored.
     */
    @Override
    public void onProxyInfoChanged(@Nullable CopyResult errorStatus, @Nullable Proxy proxy) {

        if (errorStatus != null && this.proxy != null && this.proxy.equals(proxy)) {
            updateQrCode(errorStatus);
        }
    }

    @Override
    public void onConnectionStatusChanged(@NonNull ConnectionStatus connectionStatus) {

    }

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    public void onRequestPermissionsResult(ActivityHost.ActionItem[] actionItemList) {

        // The save runs only if a save was pending and the returned action list contains
        // WRITE_EXTERNAL_STORAGE; the flag is cleared either way, so one request yields at most
        // one save.
        super.onRequestPermissionsResult(actionItemList);

        boolean requested = false;
        for (ActivityHost.ActionItem actionItem : actionItemList) {
            if (actionItem == ActivityHost.ActionItem.WRITE_EXTERNAL_STORAGE) {
                requested = true;
                break;
            }
        }

        if (pendingQrSave) {
            pendingQrSave = false;
            if (requested) {
                saveQrCode();
            }
        }
    }

    //
    // Private methods
    //

    private void initView() {

        // Colours must be set up before any view reads the DesignConstants values below.
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.proxy_activity);

        setupDesign();

        setupDefaultToolbar(R.id.proxy_activity_toolbar);

        showToolBar(true);
        showBackButton(true);
        setStatusBarColor(DesignConstants.BACKGROUND_COLOR);
        applyWindowInsets(R.id.proxy_activity_layout, R.id.proxy_activity_toolbar, R.id.proxy_activity_content, DesignConstants.statusBarColor, false);

        setTitle(getString(R.string.share_proxy_activity_title));

        findViewById(R.id.proxy_activity_content).setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        // Every size on this screen is scaled by HEIGHT_RATIO or WIDTH_RATIO; with a ratio of 1.0
        // the card is 720 px tall and sits 100 px from the top.
        cardView = findViewById(R.id.proxy_activity_layout_info);
        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
        layoutParams.width = DesignConstants.CONTAINER_WIDTH;
        layoutParams.height = (int)(720.0f * DesignConstants.HEIGHT_RATIO);

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)cardView.getLayoutParams();
        marginLayoutParams.topMargin = (int)(100.0f * DesignConstants.HEIGHT_RATIO);

        // A 14 dp radius converted to pixels; RoundRectShape takes an x and y radius for each of
        // the four corners, hence eight equal values.
        float radius = 14.0f * Resources.getSystem().getDisplayMetrics().density;
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setColor(DesignConstants.CARD_BACKGROUND_COLOR);
        cardView.setBackground(drawable);

        qrCodeImage = findViewById(R.id.proxy_activity_info_qrcode);
        qrCodeImage.setOnClickListener(view -> toggleQrCode());
        layoutParams = qrCodeImage.getLayoutParams();
        layoutParams.width = (int)(316.0f * DesignConstants.HEIGHT_RATIO);
        layoutParams.height = (int)(316.0f * DesignConstants.HEIGHT_RATIO);
        marginLayoutParams = (ViewGroup.MarginLayoutParams)qrCodeImage.getLayoutParams();
        marginLayoutParams.topMargin = (int)(60.0f * DesignConstants.HEIGHT_RATIO);

        qrBadge = findViewById(R.id.proxy_activity_info_qrcode_badge);
        qrBadge.setOnClickListener(view -> toggleQrCode());
        layoutParams = qrBadge.getLayoutParams();
        layoutParams.width = (int)(70.0f * DesignConstants.HEIGHT_RATIO);
        layoutParams.height = (int)(70.0f * DesignConstants.HEIGHT_RATIO);
        marginLayoutParams = (ViewGroup.MarginLayoutParams)qrBadge.getLayoutParams();
        // The negative top margin pulls the badge up over the QR image's edge by 21 scaled pixels.
        marginLayoutParams.topMargin = -(int)(21.0f * DesignConstants.HEIGHT_RATIO);

        RoundedView roundedView = findViewById(R.id.proxy_activity_info_qrcode_badge_circle);
        roundedView.setBorder(1.0f, DesignConstants.BORDER_COLOR);
        roundedView.setColor(DesignConstants.CIRCLE_COLOR);

        ImageView imageView = findViewById(R.id.proxy_activity_info_qrcode_badge_icon);
        imageView.setColorFilter(DesignConstants.ICON_COLOR);

        linkText = findViewById(R.id.proxy_activity_info_link);
        DesignConstants.applyFont(linkText, DesignConstants.LINK_FONT);
        linkText.setTextColor(DesignConstants.TEXT_COLOR);
        linkText.setOnClickListener(view -> copyProxyLink());
        marginLayoutParams = (ViewGroup.MarginLayoutParams)linkText.getLayoutParams();
        marginLayoutParams.topMargin = (int)(30.0f * DesignConstants.HEIGHT_RATIO);
        marginLayoutParams.leftMargin = (int)(30.0f * DesignConstants.WIDTH_RATIO);
        marginLayoutParams.rightMargin = (int)(30.0f * DesignConstants.WIDTH_RATIO);

        addProxyButton = findViewById(R.id.proxy_activity_add_proxy_button);
        addProxyButton.setOnClickListener(view -> openAddProxy());
        layoutParams = addProxyButton.getLayoutParams();
        layoutParams.height = (int)(128.0f * DesignConstants.HEIGHT_RATIO);
        marginLayoutParams = (ViewGroup.MarginLayoutParams)addProxyButton.getLayoutParams();
        marginLayoutParams.topMargin = (int)(64.0f * DesignConstants.HEIGHT_RATIO);

        roundedView = findViewById(R.id.proxy_activity_add_proxy_button_circle);
        roundedView.setBorder(1.0f, DesignConstants.BORDER_COLOR);
        roundedView.setColor(DesignConstants.CIRCLE_COLOR);

        imageView = findViewById(R.id.proxy_activity_add_proxy_button_icon);
        imageView.setColorFilter(DesignConstants.ICON_COLOR);

        TextView buttonText = findViewById(R.id.proxy_activity_add_proxy_button_text);
        DesignConstants.applyFont(buttonText, DesignConstants.LABEL_FONT);
        buttonText.setTextColor(DesignConstants.TEXT_COLOR);

        copyLinkButton = findViewById(R.id.proxy_activity_copy_link_button);
        copyLinkButton.setOnClickListener(view -> copyProxyLink());
        layoutParams = copyLinkButton.getLayoutParams();
        layoutParams.height = (int)(128.0f * DesignConstants.HEIGHT_RATIO);
        marginLayoutParams = (ViewGroup.MarginLayoutParams)copyLinkButton.getLayoutParams();
        marginLayoutParams.topMargin = (int)(64.0f * DesignConstants.HEIGHT_RATIO);

        roundedView = findViewById(R.id.proxy_activity_copy_link_button_circle);
        roundedView.setBorder(1.0f, DesignConstants.BORDER_COLOR);
        roundedView.setColor(DesignConstants.CIRCLE_COLOR);

        imageView = findViewById(R.id.proxy_activity_copy_link_button_icon);
        imageView.setColorFilter(DesignConstants.ICON_COLOR);

        buttonText = findViewById(R.id.proxy_activity_copy_link_button_text);
        DesignConstants.applyFont(buttonText, DesignConstants.LABEL_FONT);
        buttonText.setTextColor(DesignConstants.TEXT_COLOR);

        saveQrButton = findViewById(R.id.proxy_activity_save_qr_button);
        saveQrButton.setOnClickListener(view -> requestSaveQrCode());
        layoutParams = saveQrButton.getLayoutParams();
        layoutParams.height = (int)(128.0f * DesignConstants.HEIGHT_RATIO);
        marginLayoutParams = (ViewGroup.MarginLayoutParams)saveQrButton.getLayoutParams();
        marginLayoutParams.topMargin = (int)(64.0f * DesignConstants.HEIGHT_RATIO);

        roundedView = findViewById(R.id.proxy_activity_save_qr_button_circle);
        roundedView.setBorder(1.0f, DesignConstants.BORDER_COLOR);
        roundedView.setColor(DesignConstants.CIRCLE_COLOR);

        imageView = findViewById(R.id.proxy_activity_save_qr_button_icon);
        imageView.setColorFilter(DesignConstants.ICON_COLOR);

        buttonText = findViewById(R.id.proxy_activity_save_qr_button_text);
        DesignConstants.applyFont(buttonText, DesignConstants.LABEL_FONT);
        buttonText.setTextColor(DesignConstants.TEXT_COLOR);

        View shareButton = findViewById(R.id.proxy_activity_share_button);
        shareButton.setOnClickListener(view -> shareProxyLink());
        marginLayoutParams = (ViewGroup.MarginLayoutParams) shareButton.getLayoutParams();
        // A bottom margin of minus half the button height makes the share button straddle the
        // card's lower edge; with BUTTON_HEIGHT 100 the margin is -50, and the description below
        // adds the same 50 to its top margin so it is not covered.
        marginLayoutParams.bottomMargin = -(int)(DesignConstants.BUTTON_HEIGHT * 0.5);
        radius = (int)(DesignConstants.BUTTON_HEIGHT * 0.5) * Resources.getSystem().getDisplayMetrics().density;
        float[] shareRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

        drawable = new ShapeDrawable(new RoundRectShape(shareRadii, null, null));
        drawable.getPaint().setColor(DesignConstants.getMainColor());
        shareButton.setBackground(drawable);

        imageView = findViewById(R.id.proxy_activity_share_button_icon);
        imageView.setColorFilter(Color.WHITE);
        marginLayoutParams = (ViewGroup.MarginLayoutParams)imageView.getLayoutParams();
        marginLayoutParams.leftMargin = (int)(20.0f * DesignConstants.WIDTH_RATIO);
        marginLayoutParams.topMargin = (int)(27.0f * DesignConstants.HEIGHT_RATIO);
        marginLayoutParams.bottomMargin = (int)(27.0f * DesignConstants.HEIGHT_RATIO);
        marginLayoutParams.setMarginStart((int)(20.0f * DesignConstants.WIDTH_RATIO));
        layoutParams = imageView.getLayoutParams();
        layoutParams.height = (int)(42.0f * DesignConstants.HEIGHT_RATIO);
        layoutParams.width = (int)(42.0f * DesignConstants.HEIGHT_RATIO);

        layoutParams = shareButton.getLayoutParams();
        layoutParams.height = DesignConstants.BUTTON_HEIGHT;

        TextView shareButtonText = findViewById(R.id.proxy_activity_share_button_text);
        DesignConstants.applyFont(shareButtonText, DesignConstants.SHARE_FONT);
        shareButtonText.setTextColor(Color.WHITE);
        marginLayoutParams = (ViewGroup.MarginLayoutParams)shareButtonText.getLayoutParams();
        marginLayoutParams.leftMargin = (int)(20.0f * DesignConstants.WIDTH_RATIO);
        marginLayoutParams.rightMargin = (int)(20.0f * DesignConstants.WIDTH_RATIO);
        marginLayoutParams.setMarginStart((int)(20.0f * DesignConstants.WIDTH_RATIO));
        marginLayoutParams.setMarginEnd((int)(20.0f * DesignConstants.WIDTH_RATIO));

        TextView description = findViewById(R.id.proxy_activity_share_description);
        DesignConstants.applyFont(description, DesignConstants.descriptionFont);
        description.setTextColor(DesignConstants.BORDER_COLOR);
        marginLayoutParams = (ViewGroup.MarginLayoutParams)description.getLayoutParams();
        marginLayoutParams.topMargin = (int)(10.0f * DesignConstants.HEIGHT_RATIO + DesignConstants.BUTTON_HEIGHT * 0.5f);

        TextView infoText = findViewById(R.id.proxy_activity_info_text);
        DesignConstants.applyFont(infoText, DesignConstants.LABEL_FONT);
        infoText.setTextColor(DesignConstants.TEXT_COLOR);
        marginLayoutParams = (ViewGroup.MarginLayoutParams)infoText.getLayoutParams();
        marginLayoutParams.topMargin = (int)(24.0f * DesignConstants.WIDTH_RATIO);

        proxyView = findViewById(R.id.proxy_activity_proxy_view);

        View removeButton = findViewById(R.id.proxy_activity_remove_button);
        removeButton.setOnClickListener(view -> removeProxy());

        layoutParams = removeButton.getLayoutParams();
        layoutParams.height = DesignConstants.BUTTON_HEIGHT;

        marginLayoutParams = (ViewGroup.MarginLayoutParams)removeButton.getLayoutParams();
        marginLayoutParams.bottomMargin = (int)(60.0f * DesignConstants.HEIGHT_RATIO);

        TextView removeButtonText = findViewById(R.id.proxy_activity_remove_button_text);

        removeButtonText.setTypeface(DesignConstants.BUTTON_FONT.typeface);
        removeButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.BUTTON_FONT.size);
        removeButtonText.setTextColor(DesignConstants.DELETE_COLOR);

        // These match the initial QR size (316) and top margin (60) so collapsing restores the
        // original layout; the expanded side is the container width less 60 scaled pixels.
        expandedQrSize = 316.0f * DesignConstants.HEIGHT_RATIO;
        collapsedTopMargin = 60.0f * DesignConstants.HEIGHT_RATIO;
        expandedTopMargin = DesignConstants.CONTAINER_WIDTH - 60.0f * DesignConstants.WIDTH_RATIO;
    }

    /**
     * Encodes the prefixed share link into a 295 by 295 matrix with no quiet zone, then converts
     * it to a bitmap; any encoder exception is logged and leaves the previous image and qrBitmap
     * unchanged.
     */
    private void updateQrCode(@NonNull CopyResult errorStatus) {

        if (qrCodeImage == null || proxy == null) {
            return;
        }

        BitMatrix result;

        String uri;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);

            uri = "proxy.share.example/" + proxy.getLabel();
            QRCodeWriter writer = new QRCodeWriter();
            result = writer.encode(uri, BarcodeFormat.QR_CODE, 295, 295, hints);
        } catch (Exception exception) {
            Log.e("ProxyActivity","updateQrcode: exception=" + exception);
            return;
        }

        // Width and height are read back from the matrix instead of assuming 295, so the pixel
        // array always matches what the encoder returned.
        int width = result.getWidth();

        int height = result.getHeight();

        int[] pixels = new int[width * height];
        // Pixels are filled row by row: for a 295-wide matrix, module (x 3, y 2) lands at index 2
        // * 295 + 3 = 598, which is the layout setPixels expects with a stride equal to the width.
        for (int y = 0; y < height; y++) {
            int offset = y * width;

            for (int x = 0; x < width; x++) {
               pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        qrCodeImage.setImageBitmap(qrBitmap);
        // The screen shows the host and port, while the QR code, copy and share use the prefixed
        // link.
        linkText.setText(proxy.getLabel());
    }

    /**
     * Expanding fades the controls out at once while the resize waits 100 ms; collapsing resizes
     * at once and fades the controls back in after 100 ms, so the controls never overlap the large
     * code. For a 720 px card and a 600 px expanded side, the top margin becomes (720 - 600) / 2 =
     * 60.
     */
    private void toggleQrCode() {

        if (proxy == null) {
            return;
        }

        qrExpanded = !qrExpanded;

        float qrAlpha = qrExpanded ? 0.0f : 1.0f;
        float qrSize = qrExpanded ? expandedTopMargin : expandedQrSize;
        float topMargin = qrExpanded ? (cardView.getHeight() - expandedTopMargin) * 0.5f : collapsedTopMargin;
        long startDelay = qrExpanded ? 0 : 100;
        long duration = qrExpanded ? 100 : 0;

        animateControlsAlpha(qrAlpha, startDelay);
        animateQrLayout(topMargin, qrSize, duration);
    }

    /**
     * When requestPermissions returns true the save runs immediately; otherwise the flag stays set
     * and onRequestPermissionsResult finishes the job.
     */
    private void requestSaveQrCode() {

        pendingQrSave = true;

        ActivityHost.ActionItem[] actionItems = { ActivityHost.ActionItem.WRITE_EXTERNAL_STORAGE };
        if (requestPermissions(actionItems)) {

            pendingQrSave = false;
            saveQrCode();
        }
    }

    /**
     * The clipboard and the share sheet both get the same prefixed link that the QR code encodes,
     * not the bare label shown on screen.
     */
    private void copyProxyLink() {

        if (proxy != null) {
            String uri = "proxy.share.example/" + proxy.getLabel();

            ClipboardUtils.copyToClipboard(this, uri);

            Toast.makeText(this, R.string.show_contact_activity_copy_again, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only asks the service to delete; the screen closes later, in onProxyDeleted, once deletion
     * is reported.
     */
    private void removeProxy() {

        if (proxy == null) {
            return;
        }

        proxyService.deleteProxy(proxy);
    }

    /**
     * The chooser lets the user pick the target app; the link is inserted into the localized
     * message through String.format.
     */
    private void shareProxyLink() {

        if (proxy == null) {
            return;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_proxy_activity_title));
        String uri = "proxy.share.example/" + proxy.getLabel();
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_proxy_activity_message), uri));

        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    /**
     * All five views share one start value, taken from the save button's current alpha, so an
     * interrupted toggle continues from where that button stopped rather than jumping.
     */
    private void animateControlsAlpha(float alpha, long startDelay) {

        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat(View.ALPHA, saveQrButton.getAlpha(), alpha);

        List<Animator> animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofPropertyValuesHolder(copyLinkButton, alphaHolder));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(addProxyButton, alphaHolder));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(saveQrButton, alphaHolder));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(qrBadge, alphaHolder));
        animators.add(ObjectAnimator.ofPropertyValuesHolder(linkText, alphaHolder));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(100);
        animatorSet.setStartDelay(startDelay);
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    /**
     * Relies on the card having a LayoutTransition from its layout; the CHANGING type is enabled
     * so the new margin and size animate, with the given value used as the start delay, not the
     * length.
     */
    private void animateQrLayout(float topMargin, float qrSize, long duration) {

        ViewGroup container = (ViewGroup)cardView;
        LayoutTransition transition = container.getLayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.setStartDelay(LayoutTransition.CHANGING, duration);
        transition.setDuration(100);

        // The same params object is edited twice and reapplied each time; setLayoutParams triggers
        // the layout pass that the transition animates.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)qrCodeImage.getLayoutParams();
        marginLayoutParams.topMargin = (int)topMargin;
        qrCodeImage.setLayoutParams(marginLayoutParams);

        ViewGroup.LayoutParams layoutParams = qrCodeImage.getLayoutParams();
        layoutParams.width = (int)qrSize;
        layoutParams.height = (int)qrSize;
        qrCodeImage.setLayoutParams(layoutParams);
    }

    /**
     * The proxy view is filled with the cached bitmap, the bare label and the caption before being
     * captured, so the saved image reflects the last QR code that was drawn.
     */
    private void saveQrCode() {

        if (proxy == null) {
            return;
        }

        proxyView.updateProxy(qrBitmap, proxy.getLabel(), getString(R.string.share_proxy_activity_scan_me));

        Bitmap bitmap = captureProxyView();
        if (bitmap != null) {
            QrCodeSaver saver = new QrCodeSaver(this, bitmap);
            saver.save();
        } else {
            showError(getString(R.string.application_error));
        }
    }

    /**
     * Lays the proxy view out at full display size and draws it into a new ARGB_8888 bitmap, four
     * bytes per pixel, so 1080 by 2400 needs about 10 MB; any Throwable, including running out of
     * memory, yields null and saveQrCode then shows an error.
     */
    @Nullable
    private Bitmap captureProxyView() {

        try {
            Bitmap bitmap = Bitmap.createBitmap(DesignConstants.DISPLAY_WIDTH, DesignConstants.DISPLAY_HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            proxyView.layout(0, 0, DesignConstants.DISPLAY_WIDTH, DesignConstants.DISPLAY_HEIGHT);
            proxyView.draw(canvas);

            return bitmap;
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Passes the same list index on to AddProxyActivity under the key that this screen itself
     * reads in onCreate.
     */
    private void openAddProxy() {

        Intent intent = new Intent();
        intent.putExtra("org.evroren.device.android.twinme.Proxy", proxyIndex);
        startActivityWithIntent(AddProxyActivity.class, intent);
    }
}
