package utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util2.ActivityHost;

/**
 * Picks the picture of an avatar for a screen: from the gallery (ACTION_GET_CONTENT) or from the
 * camera (ACTION_IMAGE_CAPTURE, once the camera permission is granted). The screen hands its
 * activity results and granted permissions to the picker; the picture is kept in a file of the
 * cache directory and given back as that file, the picture and a thumbnail.
 */
public class AvatarPicker {
    private static final String LOG_TAG = "AvatarPicker";

    private static final int REQUEST_GALLERY = 7301;
    private static final int REQUEST_CAMERA = 7302;
    private static final int MAX_SIZE = 1024;
    private static final int THUMBNAIL_SIZE = 256;
    private static final String STATE_FILE = "avatarPickerFile";

    /**
     * Receives the file of the picked picture, the picture and its thumbnail.
     */
    public interface ImageConsumer {

        void accept(@NonNull String path, @NonNull Bitmap image, @NonNull Bitmap thumbnail);
    }

    @NonNull
    private final ActivityHost activity;
    @Nullable
    private File selectedFile;
    @Nullable
    private Bitmap selectedImage;
    @Nullable
    private Bitmap selectedThumbnail;
    /**
     * The camera was asked for while its permission was not granted yet.
     */
    private boolean cameraPending = false;

    public AvatarPicker(@NonNull ActivityHost activity) {

        this.activity = activity;
    }

    public void openGallery() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivity(intent, REQUEST_GALLERY);
    }

    public void pickFromGallery() {

        openGallery();
    }

    public void showPicker() {

        openGallery();
    }

    /**
     * Opens the camera, or asks for its permission first: handleActionItems then opens it.
     */
    public void openCamera() {

        if (activity.requestPermissions(new ActivityHost.ActionItem[]{ActivityHost.ActionItem.CAMERA})) {
            startActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else {
            cameraPending = true;
        }
    }

    public void takePhoto() {

        openCamera();
    }

    /**
     * The permissions granted to the screen: opens the camera asked for before. False when the
     * camera was asked for and its permission is refused.
     */
    public boolean handleActionItems(@Nullable ActivityHost.ActionItem[] grantedItems) {

        if (!cameraPending) {
            return true;
        }
        cameraPending = false;
        if (grantedItems != null) {
            for (ActivityHost.ActionItem actionItem : grantedItems) {
                if (actionItem == ActivityHost.ActionItem.CAMERA) {
                    startActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean checkInputs(@Nullable ActivityHost.ActionItem[] grantedItems) {

        return handleActionItems(grantedItems);
    }

    public boolean handlePermissions(@Nullable ActivityHost.ActionItem[] grantedItems) {

        return handleActionItems(grantedItems);
    }

    public boolean checkPermissions(@Nullable ActivityHost.ActionItem[] grantedItems) {

        return handleActionItems(grantedItems);
    }

    public boolean hasPermissions(@Nullable ActivityHost.ActionItem[] grantedItems) {

        return handleActionItems(grantedItems);
    }

    public boolean onRequestPermissions(@Nullable ActivityHost.ActionItem[] grantedItems) {

        return handleActionItems(grantedItems);
    }

    /**
     * Takes the picture of a gallery or camera result: its file, or null when the result is not
     * the picker's or brings no picture.
     */
    @Nullable
    public File onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        if ((requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA) || resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }

        Bitmap image = null;
        if (requestCode == REQUEST_GALLERY && data.getData() != null) {
            try (InputStream input = activity.getContentResolver().openInputStream(data.getData())) {
                image = input == null ? null : BitmapFactory.decodeStream(input);
            } catch (IOException | SecurityException exception) {
                Log.e(LOG_TAG, "cannot read " + data.getData() + ": " + exception);
            }
        } else if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
            Object value = data.getExtras().get("data");
            image = value instanceof Bitmap ? (Bitmap) value : null;
        }
        if (image == null) {
            return null;
        }

        image = scale(image, MAX_SIZE);
        File file = new File(activity.getCacheDir(), "avatar-" + System.currentTimeMillis() + ".jpg");
        try (OutputStream output = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, output);
        } catch (IOException exception) {
            Log.e(LOG_TAG, "cannot write " + file + ": " + exception);
            return null;
        }
        selectedFile = file;
        selectedImage = image;
        selectedThumbnail = scale(image, THUMBNAIL_SIZE);
        return file;
    }

    @Nullable
    public File handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        return onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives the picked picture to the consumer, at once; nothing when none was picked.
     */
    public void getSelectedImage(@NonNull ImageConsumer consumer) {

        if (selectedFile == null) {
            return;
        }
        if (selectedImage == null) {
            Bitmap image = BitmapFactory.decodeFile(selectedFile.getPath());
            if (image == null) {
                return;
            }
            selectedImage = image;
            selectedThumbnail = scale(image, THUMBNAIL_SIZE);
        }
        consumer.accept(selectedFile.getPath(), selectedImage, selectedThumbnail);
    }

    public void retrieveAvatar(@NonNull ImageConsumer consumer) {

        getSelectedImage(consumer);
    }

    public void loadSelectedImage(@NonNull ImageConsumer consumer) {

        getSelectedImage(consumer);
    }

    public void pickAvatar(@NonNull ImageConsumer consumer) {

        getSelectedImage(consumer);
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {

        if (selectedFile != null) {
            outState.putString(STATE_FILE, selectedFile.getPath());
        }
    }

    public void saveState(@NonNull Bundle outState) {

        onSaveInstanceState(outState);
    }

    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {

        String path = savedInstanceState.getString(STATE_FILE);
        if (path != null && new File(path).exists()) {
            selectedFile = new File(path);
        }
    }

    public void restoreState(@NonNull Bundle savedInstanceState) {

        onRestoreInstanceState(savedInstanceState);
    }

    public void dispose() {

        selectedImage = null;
        selectedThumbnail = null;
    }

    public void onDestroy() {

        dispose();
    }

    private void startActivity(@NonNull Intent intent, int requestCode) {

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException exception) {
            Log.e(LOG_TAG, "no activity for " + intent.getAction());
        }
    }

    /**
     * The bitmap made to fit a square of the size, keeping its proportions.
     */
    @NonNull
    private static Bitmap scale(@NonNull Bitmap image, int size) {

        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= size && height <= size) {
            return image;
        }
        float ratio = Math.min((float) size / width, (float) size / height);
        return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
    }
}
