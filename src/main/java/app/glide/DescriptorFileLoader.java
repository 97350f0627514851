/*
 * Resolves a FileDescriptor to a local File, either its thumbnail or the original under the files
 * directory, and hands that File to Glide's File-to-InputStream loader, so decoding and caching
 * follow Glide's usual file path. The Factory gets that delegate loader from the
 * MultiModelLoaderFactory, and the service and directory from an AvatarLoader.
 */
package app.glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.File;
import java.io.InputStream;

import org.evroren.evroren.DescriptorService;

import core.AvatarLoader;

@SuppressWarnings("WeakerAccess")
public class DescriptorFileLoader implements ModelLoader<DescriptorService.FileDescriptor, InputStream> {

    @NonNull
    private final File directory;
    private final ModelLoader<File, InputStream> fileLoader;
    private final DescriptorService service;

    @SuppressWarnings("WeakerAccess")
    DescriptorFileLoader(@NonNull ModelLoader<File, InputStream> fileLoader, @NonNull DescriptorService service, @NonNull File directory) {

        this.fileLoader = fileLoader;
        this.service = service;
        this.directory = directory;
    }

    @Override
    public boolean handles(@NonNull DescriptorService.FileDescriptor p) {

        return acceptsDescriptor(p);
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull DescriptorService.FileDescriptor p, int width, int height, @NonNull Options options) {

        return loadDescriptor(p, width, height, options);
    }

    /**
     * Accepts every descriptor; a descriptor with no usable file is turned away later by a null
     * result from loadDescriptor.
     */
    public boolean acceptsDescriptor(@NonNull DescriptorService.FileDescriptor descriptor) {

        return true;
    }

    @Nullable
    public LoadData<InputStream> loadDescriptor(@NonNull DescriptorService.FileDescriptor p, int width, int height, @NonNull Options options) {

        // First see if we need to return a thumbnail.
        File file = null;
        // Video descriptors always try the thumbnail; other types try it only when the request
        // carries thumbnailOption, since thumbnailKey defaults to FALSE.
        if (p.getType() == DescriptorService.Descriptor.Type.VIDEO_DESCRIPTOR || Boolean.TRUE.equals(options.get(GlideOptions.thumbnailKey))) {
            file = this.service.getThumbnailFile(p);
        }

        // When we have no file or thumbnail, maybe we have to load the original file.
        if (file == null && p.isAvailable()) {
            // Reached when no thumbnail was asked for or none was returned, and only for available
            // descriptors. The path is resolved relative to the files directory.
            file = new File(this.directory, p.getPath());
        }
        if (file == null) {
            // A null LoadData tells Glide this loader cannot supply data for the model, for
            // example an unavailable image that has no thumbnail.
            return null;
        } else {
            return this.fileLoader.buildLoadData(file, width, height, options);
        }
    }

    public static class Factory implements ModelLoaderFactory<DescriptorService.FileDescriptor, InputStream> {
        private final AvatarLoader imageServices;

        private Factory(@NonNull AvatarLoader imageServices) {

            this.imageServices = imageServices;
        }

        @NonNull
        public static Factory of(@NonNull AvatarLoader imageServices) {

            return new Factory(imageServices);
        }

        @NonNull
        @Override
        public ModelLoader<DescriptorService.FileDescriptor, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {

            // A new delegate is requested from Glide each time this factory builds a loader.
            return new DescriptorFileLoader(multiFactory.build(File.class, InputStream.class), this.imageServices.getDescriptorService(), this.imageServices.getFilesDir());
        }

        @Override
        public void teardown() {

        }
    }
}
