package app.glide;

import c5.f_2;

/**
 * Each key defaults to FALSE; loaders treat only Boolean.TRUE as set.
 */
@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public abstract class GlideOptions {

    public static final f_2 avatarOption;
    static final l4.g_2 avatarKey;
    public static final f_2 thumbnailOption;
    static final l4.g_2 thumbnailKey;

    static {

        // Each key must be assigned before the option built from it.
        thumbnailKey = l4.g_2.f("org.evroren.twinme.glide.thumbnail", Boolean.FALSE);
        thumbnailOption = f_2.j0(thumbnailKey, Boolean.TRUE);

        avatarKey = l4.g_2.f("org.evroren.twinme.glide.avatar", Boolean.FALSE);
        avatarOption = f_2.j0(avatarKey, Boolean.TRUE);
    }
}
