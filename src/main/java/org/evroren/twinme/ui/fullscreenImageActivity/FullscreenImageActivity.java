/*
 * Shows one conversation image full screen, found by a descriptor reference passed in the
 * launching intent, with a tap-toggled overlay offering close, save and share. onCreate reads the
 * extras and the storage context, and initViews builds the views and parses the descriptor,
 * finishing when it is missing. onResume creates an ImageLoader and sends a first request tagged
 * 1; onImageLoaded then chains follow-up requests according to the tag of each result. onPause and
 * onDestroy stop and drop the loader, so each resume starts the chain again. Saving runs
 * requestSaveImage, then the permission callback, then saveImage, then the document picker, and
 * ends with onActivityResult copying the file; pendingSave carries the intent to save across the
 * permission prompt.
 */
package org.evroren.twinme.ui.fullscreenImageActivity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import java.io.File;
import java.util.List;

import core.AvatarLoader;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import app.util2.ActivityHost;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.evroren.twinme.utils.AnimatedImageView;

import app.util2.SaveFileTask;
import org.evroren.twinme.utils.FileInfo;

import imageloader.ImageLoader;
import imageloader.ImageLoaderListener;
import imageloader.ImageRequest;

import app.style.DesignConstants;

import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.AppState;

/**
 * Receives loader results through ImageLoaderListener, where each list's first element is the tag
 * of the request that produced it.
 */
public class FullscreenImageActivity extends ActivityHost implements ImageLoaderListener<Integer> {
    private static final int SAVE_REQUEST_CODE = 201;

    //
    // Override ImageLoaderListener methods
    //

    @Override
    public void onImageLoaded(List<Integer> images) {

        // A result that arrives with any of these missing, including a request already cleared by
        // onPause, closes the screen.
        if (imageRequest == null || images.isEmpty() || descriptorId == null || imageLoader == null) {

            finish();
            return;
        }

        String imagePath = imageRequest.getImagePath();
        // This path comes from the request, not the field; only a result tagged 0x02 may lack it.
        if (imagePath == null && (images.get(0) != 0x02)) {

            finish();
            return;
        }

        Bitmap bitmap = imageRequest.getBitmap();
        // With no bitmap, a 0x02 result falls back to a request tagged 3 sized to the display; for
        // any other tag the view is left unchanged.
        if (bitmap == null) {

            if (images.get(0) == 0x02) {

                imageRequest = new ImageRequest<>(3, descriptorId, DesignConstants.DISPLAY_WIDTH, DesignConstants.displayHeight);
                imageLoader.addRequest(imageRequest);
            }
            return;
        }

        // Animated images are drawn by the separate AnimatedImageView, sized from the bitmap's
        // dimensions and given a fresh zero-filled array of eight floats, while the zoomable view
        // is hidden.
        if (imageRequest.isAnimated()) {
            imageView.setVisibility(View.INVISIBLE);

            Movie movie = imageRequest.getMovie();
            AnimatedImageView animatedImageView = findViewById(R.id.fullscreen_image_activity_animated_image_view);
            animatedImageView.setMovie(movie, bitmap.getWidth(), bitmap.getHeight(), new float[8]);
            animatedImageView.setClickable(true);
            animatedImageView.setOnClickListener(FullscreenImageActivity.this::onAnimatedImageClick);
        } else {

            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            imageView.setImageDrawable(drawable);
            // resetZoom must follow setImageDrawable, because it recomputes the fit matrix from
            // the new drawable's intrinsic size.
            imageView.resetZoom();

            // After a 0x01 result is shown, a request tagged 2 follows: 1280 by 1280 when the
            // media quality preference is STANDARD, otherwise 0 by 0.
            if (images.get(0) == 0x01) {

                boolean sizeLimited = AppPreferences.mediaQuality.get() == AppState.MediaQuality.STANDARD.ordinal();
                imageRequest = new ImageRequest<>(2, descriptorId, sizeLimited ? 1280 : 0, sizeLimited ? 1280 : 0);
                imageLoader.addRequest(imageRequest);
            }
        }
    }

    //
    // Permission callback
    //

    @Override
    public void onRequestPermissionsResult(ActivityHost.ActionItem[] permissions) {

        // The save continues only when WRITE_EXTERNAL_STORAGE appears in the array passed back.
        boolean granted = false;
        for (ActivityHost.ActionItem permission : permissions) {
            if (permission == ActivityHost.ActionItem.WRITE_EXTERNAL_STORAGE) {
                granted = true;
                break;
            }
        }

        // pendingSave is cleared whatever the outcome, so one save click leads to at most one
        // saveImage call from this callback.
        if (pendingSave) {
            pendingSave = false;

            if (granted) {

                saveImage();
            }
        }
    }

    //
    // Override Activity methods
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A missing CanSave extra defaults to false, which blocks both saving and sharing.
        canSave = getIntent().getBooleanExtra("org.evroren.device.android.twinme.CanSave", false);
        imagePath = getIntent().getStringExtra("org.evroren.device.android.twinme.ImagePath");

        AvatarLoader twinmeContext = TwinmeApplicationImpl.getTwinmeContext(this);
        // When no context is returned, storage keeps its earlier value, which is null on first
        // creation.
        if (twinmeContext != null) {
            storage = twinmeContext;
        }

        initViews();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stopping and nulling the loader here and in onPause means no further requests are sent
        // from this instance.
        if (imageLoader != null) {

            imageLoader.stop();

            imageLoader = null;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The drawable and request are dropped while paused; onResume reloads from the first
        // request.
        imageView.setImageDrawable(null);
        imageRequest = null;

        if (imageLoader != null) {

            imageLoader.stop();

            imageLoader = null;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // descriptorId is null when initViews finished the activity, and then no loader is
        // created.
        if (descriptorId != null) {

            imageLoader = new ImageLoader<>(getApplicationContext(), storage, this);
            imageRequest = new ImageRequest<>(1, descriptorId, -1, -1);
            imageLoader.addRequest(imageRequest);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change alters the view size, so the zoom is returned to the fitted
        // state.
        if (imageView != null) {
            imageView.resetZoom();
        }
    }

    //
    // Private methods
    //

    private ImageLoader<Integer> imageLoader;
    /**
     * The single outstanding request, replaced at each step of the chain; onImageLoaded reads its
     * tag-specific bitmap, path and movie.
     */
    private ImageRequest<Integer> imageRequest;

    private void initViews() {

        setContentView(R.layout.fullscreen_image_activity_layout);

        setStatusBarColor(Color.BLACK);
        setNavigationBarColor(Color.BLACK);
        showToolBar(false);
        showBackButton(true);

        actionView = findViewById(R.id.fullscreen_image_activity_action_view);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.mutate();
        // A two-colour gradient behind the action row keeps the white icons readable over the
        // image.
        gradientDrawable.setColors(new int[]{DesignConstants.overlayGradientStartColor, DesignConstants.overlayGradientEndColor});
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        ViewCompat.setBackground(actionView, gradientDrawable);

        View closeView = findViewById(R.id.fullscreen_image_activity_close_view);
        closeView.setOnClickListener(this::onCloseClick);

        ImageView closeImageView = findViewById(R.id.fullscreen_image_activity_close_icon_view);
        closeImageView.setColorFilter(Color.WHITE);

        View saveView = findViewById(R.id.fullscreen_image_activity_save_view);
        saveView.setOnClickListener(this::onSaveClick);

        ImageView saveImageView = findViewById(R.id.fullscreen_image_activity_save_icon_view);
        saveImageView.setColorFilter(Color.WHITE);

        View shareView = findViewById(R.id.fullscreen_image_activity_share_view);
        shareView.setOnClickListener(this::onShareClick);

        ImageView shareImageView = findViewById(R.id.fullscreen_image_activity_share_icon_view);
        shareImageView.setColorFilter(Color.WHITE);

        // Parsed only after the overlay views are wired; a null result finishes the activity
        // before imageView is looked up.
        descriptorId = ConversationService.DescriptorRef.fromString(getIntent().getStringExtra("org.evroren.device.android.twinme.DescriptorId"));

        if (descriptorId == null) {

            finish();
            return;
        }

        imageView = findViewById(R.id.fullscreen_image_activity_image_view);
        imageView.setClickable(true);
        imageView.setOnClickListener(FullscreenImageActivity.this::onImageClick);
    }

    private void onImageClick(View view) {

        // Tapping the image shows or hides the action overlay.
        if (actionView.getVisibility() == View.VISIBLE) {
            actionView.setVisibility(View.INVISIBLE);

        } else {
            actionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same overlay toggle for the animated view, which handles its own clicks.
     */
    private void onAnimatedImageClick(View view) {

        if (actionView.getVisibility() == View.VISIBLE) {
            actionView.setVisibility(View.INVISIBLE);

        } else {
            actionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The image is saved to the document that the user picks.
     */
    private void saveImage() {

        // The file is resolved under storage's files directory, so storage must be set and
        // imagePath non-null.
        File imageFile = new File(storage.getFilesDir(), imagePath);

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The MIME type and suggested title let the document picker propose a matching file name
        // and type.
        intent.setType(new FileInfo(getApplicationContext(), Uri.fromFile(imageFile)).getMimeType());
        intent.putExtra(Intent.EXTRA_TITLE, imageFile.getName());
        startActivityForResult(intent, SAVE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed pick that carries a destination Uri starts the copy; a cancel does
        // nothing.
        if (requestCode == SAVE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            File imageFile = new File(storage.getFilesDir(), imagePath);

            // SaveFileTask copies the local file into the Uri the user chose.
            SaveFileTask copyProfileFile = new SaveFileTask(this, imageFile, data.getData());
            copyProfileFile.execute();
        }
    }

    private Uri getImageUri(String imagePath) {

        File imageFile = new File(getTwinmeContext().getFilesDir(), imagePath);

        // FileProvider turns the private file into a content Uri another app can read; the
        // authority must match the provider declared for the app.
        return FileProvider.getUriForFile(getApplicationContext(), "org.evroren.device.android.twinme.fileprovider", imageFile);
    }

    private void onCloseClick(View view) {

        finish();
    }

    private void onSaveClick(View view) {

        // Save and share both go through the canSave and imagePath checks in their handlers.
        requestSaveImage();
    }

    private void onShareClick(View view) {

        shareImage();
    }

    //
    // Private fields
    //

    private ConversationService.DescriptorRef descriptorId;
    private ZoomableImageView imageView;
    private View actionView;
    private String imagePath;
    private boolean canSave;
    private boolean pendingSave = false;
    private AvatarLoader storage;

    /**
     * pendingSave is set before asking, so the asynchronous permission callback knows a save is
     * waiting.
     */
    public void requestSaveImage() {

        if (!canSave) {

            Toast.makeText(this, R.string.conversation_activity_menu_item_view_operation_not_allowed, Toast.LENGTH_SHORT).show();
            return;
        }

        // A null path returns silently, without the toast shown for a disallowed save.
        if (imagePath == null) {

            return;
        }

        ActivityHost.ActionItem permissions[] = {
                ActivityHost.ActionItem.WRITE_EXTERNAL_STORAGE
        };
        pendingSave = true;
        // When requestPermissions returns true the save runs at once and the flag is cleared;
        // otherwise onRequestPermissionsResult finishes it.
        if (requestPermissions(permissions)) {
            pendingSave = false;

            saveImage();
        }
    }

    public void shareImage() {

        if (!canSave) {

            Toast.makeText(this, R.string.conversation_activity_menu_item_view_operation_not_allowed, Toast.LENGTH_SHORT).show();
            return;
        }

        if (imagePath == null) {

            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // With an empty path the chooser opens with an ACTION_SEND intent that carries no type or
        // stream.
        if (!imagePath.equals("")) {

            Uri imageUri = getImageUri(imagePath);
            shareIntent.setType(new FileInfo(getApplicationContext(), imageUri).getMimeType());
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }

        startActivityForResult(Intent.createChooser(shareIntent,
                getString(R.string.conversation_activity_menu_item_view_share_title)), 200);
    }
}
