package common;

import app.util2.ClipboardUtils;

/**
 * Small helpers the screens share.
 */
public class CommonUtils {

    /**
     * The filter radio buttons draw their checked state with the selector drawables as
     * background (every supported version renders them).
     */
    public static boolean useSelectorBackgrounds() {

        return true;
    }

    public static boolean isLayoutDirectionRTL() {

        return ClipboardUtils.isLayoutRtl();
    }
}
