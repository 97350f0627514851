package org.evroren.evroren;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import p8.Image2;

/**
 * Keeps the images (avatars) on the device: each image is a file in the images directory with a
 * thumbnail beside it, and the original picture when one was given. Thumbnails are cached in
 * memory until the image is evicted.
 */
public class ImageService implements BaseService {

    /**
     * NORMAL is the picture as shown, THUMBNAIL the small copy for lists and LARGE the original
     * file (NORMAL when there is none).
     */
    public enum Kind {
        NORMAL,
        THUMBNAIL,
        LARGE
    }

    /**
     * Largest side of a thumbnail, in pixels.
     */
    private static final int THUMBNAIL_SIZE = 128;
    private static final int QUALITY = 85;

    @NonNull
    private final File directory;
    @NonNull
    private final Executor executor;
    private final LruCache<Image2, Bitmap> thumbnails = new LruCache<>(64);
    private final CopyOnWriteArrayList<BaseServiceListener> observers = new CopyOnWriteArrayList<>();

    /**
     * Images are stored under directory; the callbacks of the asynchronous calls run on executor.
     */
    public ImageService(@NonNull File directory, @NonNull Executor executor) {

        this.directory = directory;
        this.executor = executor;
    }

    @Override
    public void addServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.addIfAbsent(serviceObserver);
    }

    @Override
    public void removeServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.remove(serviceObserver);
    }

    /**
     * Stores a new image from the bitmap, with its thumbnail; imageFile, when given, is kept as
     * the LARGE picture.
     */
    public void uploadImage(@Nullable File imageFile, @NonNull Bitmap image, @NonNull ResultCallback<Image2> callback) {

        executor.execute(() -> {
            Image2 imageId = new Image2(UUID.randomUUID());
            CopyResult result = write(image, getFile(imageId, Kind.NORMAL));
            if (result == CopyResult.SUCCESS) {
                result = write(scale(image), getFile(imageId, Kind.THUMBNAIL));
            }
            if (result == CopyResult.SUCCESS && imageFile != null) {
                result = copy(imageFile, getFile(imageId, Kind.LARGE));
            }
            if (result != CopyResult.SUCCESS) {
                delete(imageId);
            }
            callback.onResult(result, result == CopyResult.SUCCESS ? imageId : null);
        });
    }

    /**
     * Returns the image at once, or null when it is not stored.
     */
    @Nullable
    public Bitmap getImage(@NonNull Image2 imageId, @NonNull Kind kind) {

        if (kind == Kind.THUMBNAIL) {
            Bitmap bitmap = thumbnails.get(imageId);
            if (bitmap != null) {
                return bitmap;
            }
        }

        File file = getFile(imageId, kind);
        if (kind == Kind.LARGE && !file.exists()) {
            file = getFile(imageId, Kind.NORMAL);
        }
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null && kind == Kind.THUMBNAIL) {
            thumbnails.put(imageId, bitmap);
        }
        return bitmap;
    }

    public void loadImage(@NonNull Image2 imageId, @NonNull Kind kind, @NonNull ResultCallback<Bitmap> callback) {

        executor.execute(() -> {
            Bitmap bitmap = getImage(imageId, kind);
            callback.onResult(bitmap != null ? CopyResult.SUCCESS : CopyResult.ITEM_NOT_FOUND, bitmap);
        });
    }

    /**
     * Stores a copy of the image, with its thumbnail and original, under a new id.
     */
    public void copyImage(@NonNull Image2 imageId, @NonNull ResultCallback<Image2> callback) {

        executor.execute(() -> {
            if (!getFile(imageId, Kind.NORMAL).exists()) {
                callback.onResult(CopyResult.ITEM_NOT_FOUND, null);
                return;
            }

            Image2 copyId = new Image2(UUID.randomUUID());
            CopyResult result = CopyResult.SUCCESS;
            for (Kind kind : Kind.values()) {
                File file = getFile(imageId, kind);
                if (result == CopyResult.SUCCESS && file.exists()) {
                    result = copy(file, getFile(copyId, kind));
                }
            }
            if (result != CopyResult.SUCCESS) {
                delete(copyId);
            }
            callback.onResult(result, result == CopyResult.SUCCESS ? copyId : null);
        });
    }

    public void deleteImage(@NonNull Image2 imageId, @NonNull ResultCallback<Image2> callback) {

        executor.execute(() -> {
            evictImage(imageId);
            callback.onResult(delete(imageId) ? CopyResult.SUCCESS : CopyResult.ITEM_NOT_FOUND, imageId);
        });
    }

    /**
     * Drops the image from the memory cache; the files stay.
     */
    public void evictImage(@NonNull Image2 imageId) {

        thumbnails.remove(imageId);
    }

    //
    // Private methods
    //

    @NonNull
    private File getFile(@NonNull Image2 imageId, @NonNull Kind kind) {

        String name = imageId.getId().toString();
        return new File(directory, kind == Kind.NORMAL ? name : name + "." + kind.name().toLowerCase());
    }

    /**
     * Returns whether the image was stored.
     */
    private boolean delete(@NonNull Image2 imageId) {

        boolean found = false;
        for (Kind kind : Kind.values()) {
            found |= getFile(imageId, kind).delete();
        }
        return found;
    }

    @NonNull
    private static Bitmap scale(@NonNull Bitmap image) {

        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= THUMBNAIL_SIZE && height <= THUMBNAIL_SIZE) {
            return image;
        }
        float ratio = (float) THUMBNAIL_SIZE / Math.max(width, height);
        return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
    }

    @NonNull
    private CopyResult write(@NonNull Bitmap bitmap, @NonNull File file) {

        if (!directory.exists() && !directory.mkdirs()) {
            return CopyResult.NO_STORAGE_SPACE;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out) ? CopyResult.SUCCESS : CopyResult.BAD_REQUEST;
        } catch (SecurityException exception) {
            return CopyResult.NO_PERMISSION;
        } catch (IOException exception) {
            return CopyResult.NO_STORAGE_SPACE;
        }
    }

    @NonNull
    private static CopyResult copy(@NonNull File source, @NonNull File target) {

        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return CopyResult.SUCCESS;
        } catch (java.nio.file.NoSuchFileException exception) {
            return CopyResult.FILE_NOT_FOUND;
        } catch (SecurityException | java.nio.file.AccessDeniedException exception) {
            return CopyResult.NO_PERMISSION;
        } catch (IOException exception) {
            return CopyResult.NO_STORAGE_SPACE;
        }
    }
}
