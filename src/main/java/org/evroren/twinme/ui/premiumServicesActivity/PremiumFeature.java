package org.evroren.twinme.ui.premiumServicesActivity;

import androidx.annotation.NonNull;

/**
 * One line of a premium service page: a short text and its icon.
 */
public class PremiumFeature {

    @NonNull
    private final String text;
    private final int icon;

    public PremiumFeature(@NonNull String text, int icon) {

        this.text = text;
        this.icon = icon;
    }

    @NonNull
    public String getText() {

        return text;
    }

    public int getIcon() {

        return icon;
    }
}
