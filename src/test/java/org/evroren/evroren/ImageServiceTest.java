/*
 * Tests ImageService on a directory in the app's files area, with a Runnable::run executor so that
 * each callback has finished by the time its call returns. A 400×200 red bitmap is uploaded. A
 * second service on the same directory then reads the thumbnail and large forms, copies the image
 * and deletes the original. After the delete, every later call on the original id reports
 * ITEM_NOT_FOUND, while the copy can still be read.
 */
package org.evroren.evroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import p8.Image2;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageServiceTest {

    private final File directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "images");

    /**
     * Asserts the result code that the callback stored, then returns the value it set.
     */
    private static <T> T result(AtomicReference<BaseService.CopyResult> code, BaseService.CopyResult expected, AtomicReference<T> value) {
        assertEquals(expected, code.get());
        return value.get();
    }

    @Test
    public void storedImageYieldsItsThumbnailAfterRestart() {
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        AtomicReference<BaseService.CopyResult> code = new AtomicReference<>();
        AtomicReference<Image2> id = new AtomicReference<>();
        new ImageService(directory, Runnable::run).uploadImage(null, picture, (result, image) -> {
            code.set(result);
            id.set(image);
        });
        Image2 imageId = result(code, BaseService.CopyResult.SUCCESS, id);

        // A new instance over the same directory, so the id has to resolve without the service
        // that stored it.
        ImageService service = new ImageService(directory, Runnable::run);
        Bitmap thumbnail = service.getImage(imageId, ImageService.Kind.THUMBNAIL);
        // The 400×200 picture scales to 128×64, which keeps its 2:1 ratio.
        assertEquals(128, thumbnail.getWidth());
        assertEquals(64, thumbnail.getHeight());
        // Without an original file, LARGE is the picture itself.
        assertEquals(400, service.getImage(imageId, ImageService.Kind.LARGE).getWidth());

        service.copyImage(imageId, (result, image) -> {
            code.set(result);
            id.set(image);
        });
        Image2 copyId = result(code, BaseService.CopyResult.SUCCESS, id);
        // The copy gets its own id and the same 128×64 thumbnail.
        assertEquals(64, service.getImage(copyId, ImageService.Kind.THUMBNAIL).getHeight());

        // Deleted: the cached thumbnail goes too, and each later call reports ITEM_NOT_FOUND.
        service.deleteImage(imageId, (result, image) -> code.set(result));
        assertEquals(BaseService.CopyResult.SUCCESS, code.get());
        assertNull(service.getImage(imageId, ImageService.Kind.THUMBNAIL));
        AtomicReference<Bitmap> bitmap = new AtomicReference<>();
        service.loadImage(imageId, ImageService.Kind.NORMAL, (result, image) -> {
            code.set(result);
            bitmap.set(image);
        });
        assertNull(result(code, BaseService.CopyResult.ITEM_NOT_FOUND, bitmap));
        service.copyImage(imageId, (result, image) -> code.set(result));
        assertEquals(BaseService.CopyResult.ITEM_NOT_FOUND, code.get());
        service.deleteImage(imageId, (result, image) -> code.set(result));
        assertEquals(BaseService.CopyResult.ITEM_NOT_FOUND, code.get());
        // The copy is unaffected by deleting the image it was made from.
        assertNotNull(service.getImage(copyId, ImageService.Kind.NORMAL));
    }
}
