/*
 * Shows one premium feature chosen by an integer intent extra, with an upgrade button that opens a
 * store page and a close button that finishes the activity. onCreate turns the extra into at most
 * one PremiumServiceItem in featureItems, then setupViews gives that list to the adapter, so the
 * list must be filled before setupViews runs. Sizes are design units multiplied by DesignConstants
 * ratios. The static market helpers try the store app's market: URI first and fall back to the web
 * store page when no app handles it.
 */
package org.evroren.twinme.ui.premiumServicesActivity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.style.DesignConstants;

import org.evroren.device.android.twinme.R;
import app.util2.ActivityHost;

public class PremiumFeatureActivity extends ActivityHost {

    /**
     * Holds zero or one item. It is filled in onCreate before setupViews builds the adapter from
     * it.
     */
    private final List<PremiumServiceItem> featureItems = new ArrayList<>();

    //
    // Override View methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The extra carries a PremiumServiceItem.Type ordinal. When it is absent (-1) the list
        // stays empty and the recycler shows no rows.
        int extra = getIntent().getIntExtra("org.evroren.device.android.twinme.PremiumFeature", -1);
        if (extra != -1) {
            if (extra == PremiumServiceItem.Type.CONVERSATION.ordinal()) {

                featureItems.add(new PremiumServiceItem(this, PremiumServiceItem.Type.CONVERSATION));

            } else if (extra == PremiumServiceItem.Type.GROUP_CALL.ordinal()) {

                featureItems.add(new PremiumServiceItem(this, PremiumServiceItem.Type.GROUP_CALL));

            } else if (extra == PremiumServiceItem.Type.PRIVACY.ordinal()) {

                featureItems.add(new PremiumServiceItem(this, PremiumServiceItem.Type.PRIVACY));

            } else if (extra == PremiumServiceItem.Type.STREAMING.ordinal()) {

                featureItems.add(new PremiumServiceItem(this, PremiumServiceItem.Type.STREAMING));

            } else if (extra == PremiumServiceItem.Type.SPACES.ordinal()) {

                featureItems.add(new PremiumServiceItem(this, PremiumServiceItem.Type.SPACES));

            } else if (extra == PremiumServiceItem.Type.TRANSFER_CALL.ordinal()) {

                featureItems.add(new PremiumServiceItem(this, PremiumServiceItem.Type.TRANSFER_CALL));

            } else {

                // Any value not matched above falls through to CLICK_TO_CALL, including an
                // out-of-range number such as 99.
                featureItems.add(new PremiumServiceItem(this, PremiumServiceItem.Type.CLICK_TO_CALL));

            }
        }

        // Runs after the list is filled, because the adapter is created from featureItems inside
        // setupViews.
        setupViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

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
    // Private methods
    //

    private void setupViews() {

        setContentView(R.layout.premium_feature_activity);

        setStatusBarColor(DesignConstants.backgroundColor);

        Window w = this.getWindow();
        w.setNavigationBarColor(DesignConstants.backgroundColor);
        // Clearing translucency and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint
        // the bar colours itself. Without that flag the navigation bar colour set above is not
        // drawn.
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        final PremiumServicesAdapter adapter = new PremiumServicesAdapter(this, featureItems);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        RecyclerView itemListView = findViewById(R.id.premium_service_activity_recycler_view);
        itemListView.setLayoutManager(layoutManager);
        itemListView.setAdapter(adapter);
        // With no animator, rows appear without change animations.
        itemListView.setItemAnimator(null);

        View premiumHeader = findViewById(R.id.premium_service_activity_content_layout);
        // Design units are scaled by DesignConstants.heightRatio. With a ratio of 1.5 the header is 188 *
        // 1.5 = 282 px.
        premiumHeader.getLayoutParams().height = (int)(DesignConstants.heightRatio * 188);

        View rateView = findViewById(R.id.premium_service_activity_rate_view);
        rateView.setOnClickListener(this::onRateClick);

        // An 11 dp corner radius is converted to pixels with the system density, so density 3
        // gives 33 px. The array holds an x and a y radius for each of the four corners.
        float radius = 11f * Resources.getSystem().getDisplayMetrics().density;
        float[] outerRadii = {radius, radius, radius, radius, radius, radius, radius, radius};

        ShapeDrawable rateViewShape =  new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        rateViewShape.getPaint().setColor(DesignConstants.getMainColor());
        rateView.setBackground(rateViewShape);

        ViewGroup.LayoutParams rateViewParams = rateView.getLayoutParams();
        // The width is the display width minus 56 design units on each side. With DISPLAY_WIDTH
        // 1080 and ratio 1.5 that is 1080 - 2 * 84 = 912 px. The horizontal margin is scaled by
        // heightRatio here, not widthRatio.
        rateViewParams.width = (int)(DesignConstants.DISPLAY_WIDTH - 56 * DesignConstants.heightRatio * 2);
        rateViewParams.height = (int)(82 * DesignConstants.heightRatio);

        TextView titleTextView = findViewById(R.id.premium_service_activity_title_view);
        titleTextView.setTypeface(DesignConstants.headerFont.typeface);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.headerFont.size);
        titleTextView.setTextColor(Color.WHITE);

        View closeView = findViewById(R.id.premium_service_activity_close_view);
        closeView.setOnClickListener(this::onCloseClick);

        ViewGroup.LayoutParams closeViewParams = closeView.getLayoutParams();
        closeViewParams.width = (int) (DesignConstants.widthRatio * 100f);
        closeViewParams.height = (int) (DesignConstants.heightRatio * 100f);

        // This is the same params object as closeViewParams, cast so the right margin can be set.
        // The cast needs the parent layout to supply margin params.
        ViewGroup.MarginLayoutParams closeViewMarginParams = (ViewGroup.MarginLayoutParams) closeView.getLayoutParams();
        closeViewMarginParams.rightMargin = (int)(DesignConstants.widthRatio * 40);

        ImageView premiumImageView = findViewById(R.id.premium_service_activity_image_view);
        premiumImageView.setColorFilter(DesignConstants.imageTintColor);
    }

    //
    // Private Events
    //

    private void onRateClick(View view) {

        // The upgrade button opens the store entry named by premium_services_upgrade_store_id, not
        // the app's own package.
        openStore();
    }

    private void onCloseClick(View view) {

        finish();
    }

    private void openStore() {

        openMarket(this);
    }

    /**
     * Opens the store page for the app's own package, read from the twinme_android_package string.
     */
    public static void openMarketApp(Context context) {

        openMarketDetails(context, context.getString(R.string.twinme_android_package));
    }

    /**
     * Builds a market: URI first. If no installed app handles it, startActivity throws
     * ActivityNotFoundException and the https store URL for the same id is opened instead. The
     * fallback call is not wrapped in a try.
     */
    public static void openMarketDetails(Context context, String packageName) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);

        } catch (ActivityNotFoundException exception) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * Same flow as openMarketApp, but with the premium upgrade store id.
     */
    public static void openMarket(Context context) {

        openMarketDetails(context, context.getString(R.string.premium_services_upgrade_store_id));
    }
}
