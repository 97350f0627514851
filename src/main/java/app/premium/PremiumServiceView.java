/*
 * An item view that inflates its own layout into itself, fills the inherited view fields from it
 * and then styles them: a rounded confirm background in the main colour, an underlined details
 * link, and an icon whose size and top margin scale with the design ratios. The constructor
 * inflates, then calls initViews(), which assigns the fields before calling super.initViews().
 * bind() and setTitle() later fill in the title and icon. The icon is hidden in landscape both at
 * creation and on each configuration change. Both navigation actions start an activity through
 * PremiumServicesActivity and then dismiss this view.
 */
package app.premium;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import org.evroren.twinme.ui.premiumServicesActivity.PremiumServiceItem;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServicesActivity;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.style.DesignConstants;
import app.util2.BaseItemView;

public class PremiumServiceView extends BaseItemView {
    /**
     * Held here rather than in BaseItemView; assigned in initViews() and then read by bind() and
     * by the orientation checks.
     */
    private ImageView iconView;

    public PremiumServiceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout to this view, so the findViewById calls in initViews() resolve
        // against it.
        layoutInflater.inflate(PrimaryResourceIds.premium_service_view, this, true);

        initViews();
    }

    /**
     * Called from the details link's click listener, which initViews() registers.
     */
    private void openPremiumServices() {
        PremiumServicesActivity.startPremiumServices(getContext());
        dismiss();
    }

    /**
     * Only the outer container is cleared; the content view keeps its own background.
     */
    public void hideBackground() {
        View containerView = this.containerView;
        if (containerView != null) {
            containerView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The null checks let binding go ahead when the layout lacks a title or icon view. getImage()
     * is used as a drawable resource id and is resolved with no theme (null).
     */
    public void bind(@NonNull PremiumServiceItem premiumServiceItem) {
        TextView titleView = this.titleView;
        if (titleView != null) {
            titleView.setText(premiumServiceItem.getTitle());
        }

        ImageView iconView = this.iconView;
        if (iconView != null) {
            Resources resources = getContext().getResources();
            Drawable drawable = ResourcesCompat.getDrawable(resources, premiumServiceItem.getImage(), null);
            iconView.setImageDrawable(drawable);
        }
    }

    /**
     * Dark colours whatever the theme, for screens that are always dark.
     */
    public void setForceDarkMode(boolean forceDarkMode) {

        // Only true changes anything, and passing false leaves the current colours as they are, so
        // it does not undo an earlier true. The three fields are used without null checks.
        if (forceDarkMode) {
            contentView.setBackgroundColor(Color.BLACK);
            titleView.setTextColor(Color.WHITE);
            messageView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Like bind(), this does nothing when the layout has no title view.
     */
    public void setTitle(@NonNull String title) {
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Differs from openPremiumServices() only in which PremiumServicesActivity helper it calls.
     */
    public void openPremiumDetails() {
        PremiumServicesActivity.openUpgradeStore(getContext());
        dismiss();
    }

    //
    // Override BaseItemView methods
    //

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Repeats the orientation rule from initViews(): the icon is hidden in landscape and
        // shown otherwise. updateViews() then relays out for the new configuration.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            iconView.setVisibility(GONE);

        } else {
            iconView.setVisibility(VISIBLE);
        }

        updateViews();
    }

    @Override
    protected void initViews() {

        // The inherited view fields are assigned before super.initViews(), so they are already
        // set when it runs.
        this.containerView = findViewById(ResourceIds.premium_service_container);
        this.contentView = findViewById(ResourceIds.premium_service_content);
        this.actionView = findViewById(ResourceIds.premium_service_action);

        this.iconView = findViewById(ResourceIds.premium_service_image);
        this.titleView = findViewById(ResourceIds.premium_service_title);
        this.messageView = findViewById(ResourceIds.premium_service_message);
        this.confirmView = findViewById(ResourceIds.premium_service_confirm);
        this.confirmTextView = findViewById(ResourceIds.premium_service_confirm_text);
        this.cancelView = findViewById(ResourceIds.premium_service_cancel);
        this.cancelTextView = findViewById(ResourceIds.premium_service_cancel_text);

        super.initViews();

        // Caps the icon at 400 by 240 design units scaled by the screen ratios. For example, a
        // widthRatio of 0.9 gives a maximum width of (int) 360.0 = 360 px.
        iconView.setMaxWidth((int) (400f * DesignConstants.widthRatio));
        iconView.setMaxHeight((int) (240f * DesignConstants.heightRatio));

        // Reads the current configuration, so the first layout already follows the landscape rule
        // that onConfigurationChanged() applies later.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            iconView.setVisibility(GONE);

        } else {
            iconView.setVisibility(VISIBLE);
        }

        // The icon's layout params must be MarginLayoutParams, or this cast throws
        // ClassCastException. The 60-unit top margin scales with heightRatio.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
        layoutParams.topMargin = (int) (60f * DesignConstants.heightRatio);

        // The corner radius is 11 dp converted with the system display density, so a density of
        // 2.0 gives 22 px. The eight values are the x and y radii of the four corners, and the
        // null inner arguments make a solid rounded rectangle.
        float radius = 11f * Resources.getSystem().getDisplayMetrics().density;
        RoundRectShape roundRectShape = new RoundRectShape(new float[] { radius, radius, radius, radius, radius, radius, radius, radius }, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        // The same main colour is used for the details link text below.
        shapeDrawable.getPaint().setColor(DesignConstants.getMainColor());

        confirmView.setBackground(shapeDrawable);

        // The details link gets the detail font and the main colour. It is underlined by OR-ing
        // UNDERLINE_TEXT_FLAG into the existing paint flags, so the other flags stay set.
        TextView premiumDetails = findViewById(ResourceIds.premium_service_details);
        DesignConstants.updateTextFont(premiumDetails, DesignConstants.detailFont);
        premiumDetails.setTextColor(DesignConstants.getMainColor());
        premiumDetails.setPaintFlags(premiumDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Tapping the link opens the premium services screen and dismisses this view.
        premiumDetails.setOnClickListener(view -> openPremiumServices());

        // Gives the link a fixed size from DesignConstants. The same params object is then cast to
        // MarginLayoutParams to set a top margin of 30 units scaled by heightRatio.
        ViewGroup.LayoutParams layoutParams2 = premiumDetails.getLayoutParams();
        layoutParams2.width = DesignConstants.linkWidth;
        layoutParams2.height = DesignConstants.linkHeight;

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) premiumDetails.getLayoutParams();
        marginLayoutParams.topMargin = (int) (30f * DesignConstants.heightRatio);
    }
}
