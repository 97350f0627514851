package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util2.PageIndicatorAdapter;
import org.evroren.twinme.ui.TwinmeBaseActivity;

/**
 * Base of the onboarding screens shown as a bottom sheet over a dimmed overlay: the sheet slides in
 * once its first layout gives the heights, and slides out before the screen closes. The pages are a
 * horizontal list with a page indicator.
 */
public abstract class AbstractSpaceActivity extends TwinmeBaseActivity {

    private static final long ANIMATION_DURATION = 300;

    public View backgroundView;
    public View sheetView;
    protected RecyclerView recyclerView;
    protected PageIndicatorAdapter pageIndicatorAdapter;
    protected int currentPage = 0;
    public boolean layoutCompleted = false;
    public float overlayHeight;
    public float sheetHeight;

    /**
     * Builds the content view and sets backgroundView, sheetView, recyclerView and
     * pageIndicatorAdapter.
     */
    protected abstract void setupViews();

    @Override
    protected void initViews() {

        setupViews();
    }

    /**
     * Slides the sheet up to the bottom of the overlay and shows the overlay.
     */
    public void animateLayout() {

        this.layoutCompleted = true;
        this.backgroundView.animate().alpha(1.f).setDuration(ANIMATION_DURATION).start();
        this.sheetView.animate().y(this.overlayHeight - this.sheetHeight).setDuration(ANIMATION_DURATION).start();
    }

    /**
     * Leaves the onboarding: the sheet slides out and the screen closes.
     */
    protected void openNextScreen() {

        if (!this.layoutCompleted) {
            finish();
            return;
        }

        this.layoutCompleted = false;
        this.backgroundView.animate().alpha(0.f).setDuration(ANIMATION_DURATION).start();
        this.sheetView.animate().y(this.overlayHeight).setDuration(ANIMATION_DURATION).withEndAction(this::finish).start();
    }
}
