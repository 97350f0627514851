/*
 * Shows the premium services as a vertically paged list of cards with a page indicator, a store
 * button, a close button and an OK link. onCreate reads three boolean extras from the launching
 * intent and then builds everything in setupViews: it fills the item list, hands it to
 * PremiumServicesAdapter, snaps the list one page at a time and moves the indicator when scrolling
 * stops. The store button opens the store app or, failing that, the web store page. Close, back
 * and OK all finish the activity, first restarting MainActivity as a fresh task when the screen
 * was opened from the splash screen; OK also reports completion to the app state.
 */
package org.evroren.twinme.ui.premiumServicesActivity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.util.ArrayList;
import java.util.List;

import app.util2.ActivityHost;
import org.evroren.twinme.ui.mainActivity.MainActivity;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import resources.StringIds;
import app.style.DesignConstants;
import app.util2.PageIndicatorAdapter;

public class PremiumServicesActivity extends ActivityHost {

    /**
     * Position of the page the list last settled on; written by the scroll listener and passed to
     * the indicator.
     */
    private int currentPosition = 0;
    /**
     * Read once from the launch intent and handed back to MainActivity when it is restarted.
     */
    private boolean hasConversations;
    /**
     * When true, leaving the screen restarts MainActivity as a new task instead of only returning
     * to the previous activity.
     */
    private boolean upgradeFromSplashscreen;
    /**
     * When true the OK link is hidden, leaving close and back as the exits.
     */
    private boolean fromSideMenu;
    /**
     * Created in setupViews after the scroll listener is registered; the listener only reads it
     * once a scroll settles, by which time setupViews has finished.
     */
    private PageIndicatorAdapter indicatorAdapter;
    /**
     * Passed to PremiumServicesAdapter by reference, so the adapter sees exactly these entries;
     * the indicator's page count is taken from its size.
     */
    private final List<PremiumServiceItem> items = new ArrayList<>();

    //
    // Public Methods
    //

    public static void startPremiumServices(@NonNull Context context) {
        // No extras are added, so all three flags read in onCreate default to false: no restart of
        // MainActivity on exit and the OK link shown.
        context.startActivity(new Intent(context, PremiumServicesActivity.class));
    }

    /**
     * The two store helpers differ only in which string resource supplies the id passed to
     * openStoreUrl.
     */
    public static void openUpgradeStore(@NonNull Context context) {
        openStoreUrl(context, context.getString(StringIds.premium_services_upgrade_store_id));
    }

    public static void openSecondaryStore(@NonNull Context context) {
        openStoreUrl(context, context.getString(StringIds.premium_services_secondary_store_id));
    }

    /**
     * Builds a store details URI by appending storeId; a null id becomes the text null through
     * string concatenation. The market scheme is tried first and only ActivityNotFoundException
     * leads to the https page; if nothing handles that either, the second startActivity's
     * exception reaches the caller.
     */
    public static void openStoreUrl(@NonNull Context context, String storeId) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + storeId)));
        } catch (ActivityNotFoundException anfe) {
            // No store application: fall back to the web page.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + storeId)));
        }
    }

    //
    // Life cycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getBooleanExtra returns false when an extra is absent, so a plain launch behaves as an
        // ordinary screen.
        hasConversations = getIntent().getBooleanExtra("org.evroren.device.android.twinme.HasConversations", false);
        upgradeFromSplashscreen = getIntent().getBooleanExtra("org.evroren.device.android.twinme.UpgradeFromSplashscreen", false);
        fromSideMenu = getIntent().getBooleanExtra("org.evroren.device.android.twinme.FromSideMenu", false);
        // setupViews reads fromSideMenu, so the extras must be read before it runs.
        setupViews();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    //
    // Private Methods
    //

    private void exitToMain() {

        // Used by back. NEW_TASK with CLEAR_TASK clears the existing task before MainActivity
        // starts, so it becomes that task's only activity; the conversations flag is forwarded
        // under the same key it arrived with.
        if (upgradeFromSplashscreen) {
            // Restart MainActivity as the root of a new task.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("org.evroren.device.android.twinme.HasConversations", hasConversations);
            startActivity(intent);
        }
        // finish runs in both cases; without the restart this simply returns to the previous
        // activity in the task, if any.
        finish();
    }

    /**
     * Clearing first keeps repeated calls from duplicating entries. The order of these eight adds
     * is the page order of the list and of the indicator.
     */
    private void populateItems() {
        items.clear();
        items.add(new PremiumServiceItem(this, PremiumServiceItem.Type.PRIVACY));
        items.add(new PremiumServiceItem(this, PremiumServiceItem.Type.SPACES));
        items.add(new PremiumServiceItem(this, PremiumServiceItem.Type.GROUP_CALL));
        items.add(new PremiumServiceItem(this, PremiumServiceItem.Type.STREAMING));
        items.add(new PremiumServiceItem(this, PremiumServiceItem.Type.TRANSFER_CALL));
        items.add(new PremiumServiceItem(this, PremiumServiceItem.Type.CLICK_TO_CALL));
        items.add(new PremiumServiceItem(this, PremiumServiceItem.Type.CONVERSATION));
        items.add(new PremiumServiceItem(this, PremiumServiceItem.Type.CAMERA_CONTROL));
    }

    private void setupViews() {

        // The content view must be set before any findViewById below, which would otherwise return
        // null.
        setContentView(PrimaryResourceIds.premium_services_activity);
        setStatusBarColor(Color.BLACK);
        Window window = getWindow();
        window.setNavigationBarColor(Color.BLACK);
        // Clearing translucent status and enabling system bar background drawing lets the black
        // navigation bar color take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        applyWindowInsets(ResourceIds.premium_services_root_view, ResourceIds.premium_services_list_view, -1, Color.BLACK, true);

        populateItems();
        // The adapter receives the list itself, so populateItems must run first; with eight items
        // the adapter reports nine rows, the last one a footer.
        PremiumServicesAdapter premiumServicesAdapter = new PremiumServicesAdapter(this, items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        RecyclerView recyclerView = findViewById(ResourceIds.premium_services_list_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(premiumServicesAdapter);
        recyclerView.setItemAnimator(null);
        // PagerSnapHelper stops each fling on one row and centers it, so the list moves one card
        // at a time.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView1, int newState) {
                super.onScrollStateChanged(recyclerView1, newState);
                // Update the page indicator once the list has settled on a page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // findSnapView returns the row the helper would center, or null when nothing
                    // is laid out, in which case the indicator is left as it is. Settling on the
                    // third card gives position 2, which becomes the indicator's current page.
                    View view = snapHelper.findSnapView(layoutManager);
                    if (view != null) {
                        currentPosition = layoutManager.getPosition(view);
                        indicatorAdapter.setCurrentPage(currentPosition);
                    }
                }
            }
        });

        RecyclerView indicatorRecyclerView = findViewById(ResourceIds.premium_services_indicator_view);
        // One indicator entry per service item; the footer row gets none.
        indicatorAdapter = new PageIndicatorAdapter(items.size(), getLayoutInflater());
        indicatorRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        indicatorRecyclerView.setAdapter(indicatorAdapter);
        indicatorRecyclerView.setItemAnimator(null);

        ViewGroup.LayoutParams layoutParams = indicatorRecyclerView.getLayoutParams();
        layoutParams.width = DesignConstants.cardWidth;
        // The indicator column is one cardWidth wide and one cardWidth tall per page, so eight
        // items give a height of eight cardWidths.
        layoutParams.height = items.size() * DesignConstants.cardWidth;
        indicatorRecyclerView.setLayoutParams(layoutParams);

        View upgradeView = findViewById(ResourceIds.premium_services_gradient_view);
        layoutParams = upgradeView.getLayoutParams();
        // The gradient strip is 188 scaled units tall, the same height as the list footer row.
        layoutParams.height = (int) (188 * DesignConstants.heightScale);

        GradientDrawable drawable = new GradientDrawable();
        drawable.mutate();
        // With the default orientation the gradient runs from GRADIENT_START_COLOR at the top to
        // GRADIENT_END_COLOR at the bottom.
        drawable.setColors(new int[]{DesignConstants.GRADIENT_START_COLOR, DesignConstants.GRADIENT_END_COLOR});
        drawable.setShape(GradientDrawable.RECTANGLE);
        upgradeView.setBackground(drawable);

        View storeArea = findViewById(ResourceIds.premium_services_store_view);
        storeArea.setOnClickListener(item -> onStoreClicked());

        // 11 density-independent pixels converted with the system density and applied to all four
        // corners of the store button's fill.
        float radius = 11.0f * Resources.getSystem().getDisplayMetrics().density;
        float[] outerRadii = new float[] {radius, radius, radius, radius, radius, radius, radius, radius };
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        background.getPaint().setColor(DesignConstants.getMainColor());
        storeArea.setBackground(background);

        layoutParams = storeArea.getLayoutParams();
        // Width is the display width minus 56 scaled units on each side; a display width of 1080
        // with a scale of 1.0 gives 1080 - 112 = 968 pixels.
        layoutParams.width = (int) (DesignConstants.DISPLAY_WIDTH - 2 * 56 * DesignConstants.heightScale);
        layoutParams.height = (int) (82 * DesignConstants.heightScale);

        TextView storeTitleView = findViewById(ResourceIds.premium_services_store_title_view);
        DesignConstants.applyTextStyle(storeTitleView, DesignConstants.TITLE_FONT);
        storeTitleView.setTextColor(Color.WHITE);

        View okView = findViewById(ResourceIds.premium_services_ok_view);
        // OK differs from close by also calling getAppState().onPremiumServicesDone() before
        // finishing.
        okView.setOnClickListener(view -> leaveAfterSubscribe());

        // GONE removes the OK link from layout entirely; the sizing below still runs but has no
        // visible effect then.
        if (fromSideMenu) {
            okView.setVisibility(View.GONE);
        }

        layoutParams = okView.getLayoutParams();
        layoutParams.height = (int) (68 * DesignConstants.heightScale);

        // The cast assumes the OK view's parent supplies margin-capable params.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) okView.getLayoutParams();
        marginLayoutParams.topMargin = (int) (16 * DesignConstants.heightScale);

        TextView okTextView = findViewById(ResourceIds.premium_services_ok_title_view);
        DesignConstants.applyTextStyle(okTextView, DesignConstants.LINK_FONT);
        okTextView.setTextColor(Color.WHITE);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds an underline so
        // the text reads as a link.
        okTextView.setPaintFlags(okTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        View closeArea = findViewById(ResourceIds.premium_services_close_view);
        closeArea.setOnClickListener(view -> onCloseClicked());
        layoutParams = closeArea.getLayoutParams();
        // The close tap target is 100 by 100 scaled units, placed 40 width-scaled units in from
        // the right edge.
        layoutParams.width = (int) (100 * DesignConstants.widthScale);
        layoutParams.height = (int) (100 * DesignConstants.heightScale);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) closeArea.getLayoutParams();
        marginLayoutParams.rightMargin = (int) (40 * DesignConstants.widthScale);

        ImageView closeImageView = findViewById(ResourceIds.premium_services_close_image_view);
        closeImageView.setColorFilter(DesignConstants.closeIconColor);

        // The callback is enabled from the start and tied to this activity's lifecycle; it
        // replaces the default back behavior, so back goes through exitToMain instead of only
        // finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitToMain();
            }
        });
    }

    /**
     * Same exit path as back: optional restart of MainActivity, then finish.
     */
    private void onCloseClicked() {

        if (upgradeFromSplashscreen) {
            // Restart MainActivity as the root of a new task.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("org.evroren.device.android.twinme.HasConversations", hasConversations);
            startActivity(intent);
        }
        finish();
    }

    /**
     * The only exit that calls onPremiumServicesDone; close and back skip it.
     */
    private void leaveAfterSubscribe() {

        if (upgradeFromSplashscreen) {
            // Restart MainActivity as the root of a new task.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("org.evroren.device.android.twinme.HasConversations", hasConversations);
            startActivity(intent);
        }
        getAppState().onPremiumServicesDone();
        finish();
    }

    private void onStoreClicked() {
        // Always opens the upgrade store id, never the secondary one.
        openUpgradeStore(this);
    }

    /**
     * The empty body means focus changes do nothing here and no superclass handling of them runs.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }
}
