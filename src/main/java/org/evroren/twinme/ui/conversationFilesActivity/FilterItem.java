package org.evroren.twinme.ui.conversationFilesActivity;

import androidx.annotation.NonNull;

/**
 * One filter chip of the conversation files screen: the kind of item it shows and whether it is the
 * selected one.
 */
public class FilterItem {

    public enum FilterKind {
        IMAGE,
        VIDEO,
        DOCUMENT
    }

    @NonNull
    private final FilterKind filterKind;
    @NonNull
    private final String title;
    private boolean selected;

    public FilterItem(@NonNull FilterKind filterKind, @NonNull String title, boolean selected) {

        this.filterKind = filterKind;
        this.title = title;
        this.selected = selected;
    }

    @NonNull
    public FilterKind getFilterKind() {

        return filterKind;
    }

    @NonNull
    public String getTitle() {

        return title;
    }

    public boolean isSelected() {

        return selected;
    }

    public void setSelected(boolean selected) {

        this.selected = selected;
    }
}
