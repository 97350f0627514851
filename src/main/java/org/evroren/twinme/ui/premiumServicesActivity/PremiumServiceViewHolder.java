/*
 * Builds and fills one premium-service card row in the list. The constructor runs once for each
 * inflated row: it sizes the row, the card, the image and the four feature icons from design units
 * scaled by DesignConstants, chooses between a rounded, stroked card and a flat one, and caches
 * each text and image view in final fields. bind is then called for every position the row shows,
 * possibly many times on the same holder, and only sets text and drawables, so the layout work is
 * not repeated when rows are recycled.
 */
package org.evroren.twinme.ui.premiumServicesActivity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.res.ResourcesCompat;

import app.resources.ResourceIds;
import app.style.DesignConstants;

public class PremiumServiceViewHolder extends RecyclerView.ViewHolder {

    /**
     * Child views are looked up once in the constructor and bind only writes into them, so a
     * recycled holder needs no further findViewById calls.
     */
    private final TextView titleView;
    private final TextView descriptionView;
    private final ImageView imageView;
    /**
     * Four fixed icon and text pairs, one per feature row in the layout; bind fills them only when
     * the item has at least four features.
     */
    private final ImageView featureIcon1;
    private final TextView featureText1;
    private final ImageView featureIcon2;
    private final TextView featureText2;
    private final ImageView featureIcon3;
    private final TextView featureText3;
    private final ImageView featureIcon4;
    private final TextView featureText4;

    /**
     * roundedCard chooses between a stroked, rounded card on a black row and a flat row filled
     * with the card color. The view must already carry layout params, as it does when inflated
     * with a parent, because getLayoutParams is read and edited straight away.
     */
    PremiumServiceViewHolder(@NonNull View view, boolean roundedCard) {

        super(view);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The row height is 1108 design units times heightScale, truncated by the int cast; with a
        // scale of 0.5 the row is 554 pixels tall.
        layoutParams.height = (int) (1108 * DesignConstants.heightScale);
        view.setLayoutParams(layoutParams);

        View cardView = view.findViewById(ResourceIds.premium_services_item_card_view);
        // The cast needs the card's parent to supply margin-capable params, otherwise it throws
        // ClassCastException. Left and right margins use widthScale and the bottom margin
        // heightScale; the start margin is set too so right-to-left layouts keep the inset.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        marginLayoutParams.leftMargin = (int) (40 * DesignConstants.widthScale);
        marginLayoutParams.rightMargin = (int) (40 * DesignConstants.widthScale);
        marginLayoutParams.bottomMargin = (int) (20 * DesignConstants.heightScale);
        marginLayoutParams.setMarginStart((int) (40 * DesignConstants.widthScale));

        if (roundedCard) {
            // 28 is in density-independent pixels; multiplying by the system display density gives
            // pixels, so a density of 2.0 yields a 56-pixel radius.
            float radius = 28.0f * Resources.getSystem().getDisplayMetrics().density;
            // RoundRectShape takes eight values, an x and a y radius for each of the four corners,
            // so every corner is rounded equally; the null inner rectangle makes the shape a solid
            // fill.
            float[] outerRadii = new float[] {radius, radius, radius, radius, radius, radius, radius, radius };
            ShapeDrawable background = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
            background.getPaint().setColor(DesignConstants.cardColor);

            ShapeDrawable stroke = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
            stroke.getPaint().setColor(DesignConstants.cardStrokeColor);
            stroke.getPaint().setStyle(Paint.Style.STROKE);
            stroke.getPaint().setStrokeWidth(4);

            // Layer order draws the fill first and the 4-pixel stroke over it; the row behind is
            // black so the area outside the rounded corners shows black.
            cardView.setBackground(new LayerDrawable(new Drawable[] {background, stroke}));
            view.setBackgroundColor(Color.BLACK);
        } else {
            // With a single card there are no rounded corners: the whole row takes the card color.
            view.setBackgroundColor(DesignConstants.cardColor);
        }

        titleView = view.findViewById(ResourceIds.premium_services_item_title_view);
        DesignConstants.applyTextStyle(titleView, DesignConstants.featureTitleStyle);
        titleView.setTextColor(DesignConstants.primaryTextColor);

        descriptionView = view.findViewById(ResourceIds.premium_services_item_description_view);
        DesignConstants.applyTextStyle(descriptionView, DesignConstants.descriptionStyle);
        descriptionView.setTextColor(DesignConstants.descriptionColor);

        imageView = view.findViewById(ResourceIds.premium_services_item_image_view);
        // The params are edited in place without setLayoutParams; the holder has just been
        // inflated and not yet measured, so the first layout pass reads these values.
        layoutParams = imageView.getLayoutParams();
        layoutParams.width = (int) (410 * DesignConstants.widthScale);
        layoutParams.height = (int) (320 * DesignConstants.heightScale);

        featureIcon1 = view.findViewById(ResourceIds.premium_services_item_feature1_image_view);
        // Each feature icon is 38 by 34 design units, width and height scaled separately, with 52
        // units before it and 18 after; left/right and start/end are both set so the spacing holds
        // in either text direction.
        layoutParams = featureIcon1.getLayoutParams();
        layoutParams.width = (int) (38 * DesignConstants.widthScale);
        layoutParams.height = (int) (34 * DesignConstants.heightScale);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) featureIcon1.getLayoutParams();
        marginLayoutParams.leftMargin = (int) (52 * DesignConstants.widthScale);
        marginLayoutParams.rightMargin = (int) (18 * DesignConstants.widthScale);
        marginLayoutParams.setMarginStart((int) (52 * DesignConstants.widthScale));
        marginLayoutParams.setMarginEnd((int) (18 * DesignConstants.widthScale));

        // Feature texts share one style and the primary text color; only their words come from
        // bind.
        featureText1 = view.findViewById(ResourceIds.premium_services_item_feature1_title_view);
        DesignConstants.applyTextStyle(featureText1, DesignConstants.featureTextStyle);
        featureText1.setTextColor(DesignConstants.primaryTextColor);

        // The second, third and fourth rows repeat the first row's sizes, margins and styles, so a
        // change to one block normally belongs in all four.
        featureIcon2 = view.findViewById(ResourceIds.premium_services_item_feature2_image_view);
        layoutParams = featureIcon2.getLayoutParams();
        layoutParams.width = (int) (38 * DesignConstants.widthScale);
        layoutParams.height = (int) (34 * DesignConstants.heightScale);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) featureIcon2.getLayoutParams();
        marginLayoutParams.leftMargin = (int) (52 * DesignConstants.widthScale);
        marginLayoutParams.rightMargin = (int) (18 * DesignConstants.widthScale);
        marginLayoutParams.setMarginStart((int) (52 * DesignConstants.widthScale));
        marginLayoutParams.setMarginEnd((int) (18 * DesignConstants.widthScale));

        featureText2 = view.findViewById(ResourceIds.premium_services_item_feature2_title_view);
        DesignConstants.applyTextStyle(featureText2, DesignConstants.featureTextStyle);
        featureText2.setTextColor(DesignConstants.primaryTextColor);

        featureIcon3 = view.findViewById(ResourceIds.premium_services_item_feature3_image_view);
        layoutParams = featureIcon3.getLayoutParams();
        layoutParams.width = (int) (38 * DesignConstants.widthScale);
        layoutParams.height = (int) (34 * DesignConstants.heightScale);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) featureIcon3.getLayoutParams();
        marginLayoutParams.leftMargin = (int) (52 * DesignConstants.widthScale);
        marginLayoutParams.rightMargin = (int) (18 * DesignConstants.widthScale);
        marginLayoutParams.setMarginStart((int) (52 * DesignConstants.widthScale));
        marginLayoutParams.setMarginEnd((int) (18 * DesignConstants.widthScale));

        featureText3 = view.findViewById(ResourceIds.premium_services_item_feature3_title_view);
        DesignConstants.applyTextStyle(featureText3, DesignConstants.featureTextStyle);
        featureText3.setTextColor(DesignConstants.primaryTextColor);

        featureIcon4 = view.findViewById(ResourceIds.premium_services_item_feature4_image_view);
        layoutParams = featureIcon4.getLayoutParams();
        layoutParams.width = (int) (38 * DesignConstants.widthScale);
        layoutParams.height = (int) (34 * DesignConstants.heightScale);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) featureIcon4.getLayoutParams();
        marginLayoutParams.leftMargin = (int) (52 * DesignConstants.widthScale);
        marginLayoutParams.rightMargin = (int) (18 * DesignConstants.widthScale);
        marginLayoutParams.setMarginStart((int) (52 * DesignConstants.widthScale));
        marginLayoutParams.setMarginEnd((int) (18 * DesignConstants.widthScale));

        featureText4 = view.findViewById(ResourceIds.premium_services_item_feature4_title_view);
        DesignConstants.applyTextStyle(featureText4, DesignConstants.featureTextStyle);
        featureText4.setTextColor(DesignConstants.primaryTextColor);
    }

    /**
     * Fills the cached views from one item. The adapter calls it from both onBindViewHolder and
     * onViewAttachedToWindow, so it should stay limited to setting views. Title and description
     * come straight from the item; the image and feature icons are resource ids resolved without a
     * theme.
     */
    public void bind(@NonNull Context context, @NonNull PremiumServiceItem premiumServiceItem) {

        titleView.setText(premiumServiceItem.getTitle());
        descriptionView.setText(premiumServiceItem.getDescription());

        // getImage is used as a drawable resource id; an id that names no drawable makes
        // getDrawable throw Resources.NotFoundException.
        imageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), premiumServiceItem.getImage(), null));

        // Only items with four or more features fill the rows, and any beyond the fourth are
        // ignored; with three or fewer, the feature views keep whatever text and icons they held
        // from the layout or an earlier bind.
        if (premiumServiceItem.getFeatures().size() > 3) {
            // getFeatures returns an untyped list, so each entry is cast; an entry of another type
            // would throw ClassCastException here.
            PremiumFeature feature1 = (PremiumFeature) premiumServiceItem.getFeatures().get(0);
            PremiumFeature feature2 = (PremiumFeature) premiumServiceItem.getFeatures().get(1);
            PremiumFeature feature3 = (PremiumFeature) premiumServiceItem.getFeatures().get(2);
            PremiumFeature feature4 = (PremiumFeature) premiumServiceItem.getFeatures().get(3);

            featureText1.setText(feature1.getText());
            featureText2.setText(feature2.getText());
            featureText3.setText(feature3.getText());
            featureText4.setText(feature4.getText());

            featureIcon1.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), feature1.getIcon(), null));
            featureIcon2.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), feature2.getIcon(), null));
            featureIcon3.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), feature3.getIcon(), null));
            featureIcon4.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), feature4.getIcon(), null));
        }
    }
}
