/*
 * Declares the two Boolean request options the loaders read, each as a key plus a RequestOptions
 * that sets that key to TRUE.
 */
package app.glide;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.request.RequestOptions;

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public abstract class GlideOptions {

    public static final RequestOptions avatarOption;
    static final Option<Boolean> avatarKey;
    public static final RequestOptions thumbnailOption;
    static final Option<Boolean> thumbnailKey;

    static {

        // Both keys are memory options that default to FALSE and do not feed into Glide's disk
        // cache keys.
        thumbnailKey = Option.memory("org.evroren.twinme.glide.thumbnail", Boolean.FALSE);
        thumbnailOption = RequestOptions.option(thumbnailKey, Boolean.TRUE);

        avatarKey = Option.memory("org.evroren.twinme.glide.avatar", Boolean.FALSE);
        avatarOption = RequestOptions.option(avatarKey, Boolean.TRUE);
    }
}
