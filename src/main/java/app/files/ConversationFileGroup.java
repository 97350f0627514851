package app.files;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.evroren.twinme.ui.baseItemActivity.BaseItem;

/**
 * The files of one month of a conversation, shown as one row of the conversation files screen
 * under the month's title.
 */
public class ConversationFileGroup {

    private final long id;
    @NonNull
    private final String title;
    private final List<BaseItem> items = new ArrayList<>();

    /**
     * @param id the month (year * 12 + month), unique within the screen's list
     */
    public ConversationFileGroup(long id, @NonNull String title) {

        this.id = id;
        this.title = title;
    }

    public long getId() {

        return id;
    }

    @NonNull
    public String getTitle() {

        return title;
    }

    @NonNull
    public List<BaseItem> getItems() {

        return items;
    }

    public int getCount() {

        return items.size();
    }

    public void addItem(@NonNull BaseItem item) {

        items.add(item);
    }
}
