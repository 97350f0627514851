package app.util2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base of the overlay views shown over a screen: a dimmed background, a content panel and
 * confirm and cancel buttons. Subclasses inflate their layout into this view, assign the view
 * fields they have and then call initViews. show fades the overlay in; dismiss fades it out and
 * then tells the observer, which removes the view from its parent.
 */
public class BaseItemView extends FrameLayout {

    /**
     * Events of an overlay. Each method does nothing unless overridden.
     */
    public interface CallEventObserver {

        default void onConfirmClick() {
        }

        default void onCancelClick() {
        }

        /**
         * The background around the panel was tapped.
         */
        default void onDismissClick() {
        }

        /**
         * The close animation ended; fromConfirmAction is true when the confirm button was
         * tapped before.
         */
        default void onCloseViewAnimationEnd(boolean fromConfirmAction) {
        }
    }

    protected static final long ANIMATION_DURATION = 250;

    protected View backgroundView;
    protected View containerView;
    protected View contentView;
    protected View actionView;
    protected View infoView;
    protected View infoTopView;
    protected View infoBottomView;
    protected View supportView;
    protected View confirmView;
    protected View cancelView;
    protected ImageView avatarView;
    protected TextView titleView;
    protected TextView messageView;
    protected TextView confirmTextView;
    protected TextView cancelTextView;
    protected TextView nameView;
    protected TextView dateView;
    protected TextView supportTitleView;

    @Nullable
    private CallEventObserver observer;
    private boolean confirmed = false;
    private boolean closing = false;

    public BaseItemView(@NonNull Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);
    }

    public void setObserver(@Nullable CallEventObserver observer) {

        this.observer = observer;
    }

    public void show() {

        confirmed = false;
        closing = false;
        setVisibility(VISIBLE);
        setAlpha(0f);
        animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(this::showSuccess);
    }

    /**
     * Fades the overlay out once; later calls while it closes are ignored.
     */
    public void dismiss() {

        if (closing) {
            return;
        }
        closing = true;
        animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(() -> {
            setVisibility(GONE);
            if (observer != null) {
                observer.onCloseViewAnimationEnd(confirmed);
            }
        });
    }

    /**
     * Wires the buttons and the background of the views the subclass assigned.
     */
    protected void initViews() {

        if (backgroundView != null) {
            backgroundView.setOnClickListener(view -> {
                if (observer != null) {
                    observer.onDismissClick();
                }
            });
        }
        if (confirmView != null) {
            confirmView.setOnClickListener(view -> {
                if (closing) {
                    return;
                }
                confirmed = true;
                onConfirmClick();
                if (observer != null) {
                    observer.onConfirmClick();
                }
            });
        }
        if (cancelView != null) {
            cancelView.setOnClickListener(view -> {
                if (observer != null) {
                    observer.onCancelClick();
                }
            });
        }

        updateViews();
    }

    /**
     * Called before the observer when the confirm button is tapped.
     */
    protected void onConfirmClick() {
    }

    /**
     * Called when the overlay is fully shown.
     */
    protected void showSuccess() {
    }

    /**
     * Lays the views out again, for instance after a configuration change.
     */
    protected void updateViews() {

        requestLayout();
    }
}
