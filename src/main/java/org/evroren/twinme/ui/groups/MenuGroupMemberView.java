package org.evroren.twinme.ui.groups;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;
import items.DescriptorSource;
import items.MemberDescriptorSource;

/**
 * Bottom menu on a group member: an action row, a remove row and a cancel row. The rows only
 * report whether the member menu allows the choice; the group member screen confirms or refuses.
 */
public class MenuGroupMemberView extends LinearLayout {

    public interface Observer {

        void onCloseMenu();

        void onRemoveAnswer(boolean remove);

        void onActionAnswer(boolean action);
    }

    @Nullable
    private Observer observer;
    @Nullable
    private LinearLayout panelView;
    @Nullable
    private TextView actionView;
    @Nullable
    private TextView removeView;

    /**
     * What the member being shown allows. Both stay false until the menu is opened on a member.
     */
    private boolean allowAction = false;
    private boolean allowRemove = false;

    //
    // Constructor
    //

    public MenuGroupMemberView(Context context, AttributeSet attrs) {

        super(context, attrs);

        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
    }

    //
    // Public Methods
    //

    public void setObserver(@NonNull Observer observer) {

        this.observer = observer;
    }

    /**
     * Builds the panel's rows with the activity.
     */
    public void setGroupMemberActivity(@NonNull Activity activity) {

        removeAllViews();
        panelView = new LinearLayout(activity);
        panelView.setOrientation(VERTICAL);
        int padding = (int) (40f * DesignConstants.HEIGHT_RATIO);
        panelView.setPadding(padding, padding, padding, padding);

        // Only the two top corners are rounded, by 40dp, like the other bottom menus.
        float radius = 40f * Resources.getSystem().getDisplayMetrics().density;
        float[] radii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(DesignConstants.MENU_BACKGROUND_COLOR);
        panelView.setBackground(background);
        addView(panelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        actionView = addRow(activity, R.string.menu_group_member_view_invite);
        actionView.setOnClickListener(view -> {
            if (observer != null) {
                observer.onActionAnswer(allowAction);
            }
        });
        removeView = addRow(activity, R.string.application_remove);
        removeView.setOnClickListener(view -> {
            if (observer != null) {
                observer.onRemoveAnswer(allowRemove);
            }
        });
        addRow(activity, R.string.application_cancel).setOnClickListener(view -> closeMenu());
    }

    /**
     * Opens the menu on a member or an invitation: what it allows is what the rows report; the
     * panel slides up. On an invitation the one action withdraws it, allowed as a removal is.
     */
    public void openMenu(@NonNull DescriptorSource descriptor, boolean allowAction, boolean allowRemove) {

        boolean invitation = descriptor instanceof MemberDescriptorSource;
        this.allowAction = invitation ? allowRemove : allowAction;
        this.allowRemove = allowRemove;

        if (actionView != null && removeView != null) {
            actionView.setText(invitation ? R.string.menu_group_member_view_withdraw : R.string.menu_group_member_view_invite);
            removeView.setVisibility(invitation ? GONE : VISIBLE);
        }
        if (panelView != null) {
            panelView.setTranslationY(DesignConstants.DISPLAY_HEIGHT);
            panelView.animate().translationY(0f).setDuration(300).start();
        }
    }

    /**
     * Slides the panel down and then tells the observer, which hides this view.
     */
    public void closeMenu() {

        if (panelView == null) {
            if (observer != null) {
                observer.onCloseMenu();
            }
            return;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(panelView, View.TRANSLATION_Y, 0f, panelView.getHeight());
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                panelView.setTranslationY(0f);
                if (observer != null) {
                    observer.onCloseMenu();
                }
            }
        });
        animator.start();
    }

    //
    // Private Methods
    //

    private TextView addRow(@NonNull Activity activity, int title) {

        TextView rowView = new TextView(activity);
        rowView.setText(title);
        rowView.setGravity(Gravity.CENTER_VERTICAL);
        rowView.setMinHeight(DesignConstants.MENU_ITEM_HEIGHT);
        rowView.setTextColor(DesignConstants.TEXT_COLOR);
        if (DesignConstants.FONT_ITEM != null) {
            DesignConstants.updateTextFont(rowView, DesignConstants.FONT_ITEM);
        }
        panelView.addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        return rowView;
    }
}
