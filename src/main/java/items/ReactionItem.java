package items;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicLong;

import org.evroren.twinme.ui.conversationActivity.ConversationItemAdapter;

/**
 * One reaction to a message, as a list shows it: the reaction, and the name and avatar of the one
 * who gave it.
 */
public class ReactionItem {

    private static final AtomicLong ids = new AtomicLong();

    private final long id = ids.incrementAndGet();
    @NonNull
    private final ConversationItemAdapter reaction;
    @NonNull
    private final String name;
    @NonNull
    private final Bitmap avatar;

    public ReactionItem(@NonNull ConversationItemAdapter reaction, @NonNull String name, @NonNull Bitmap avatar) {

        this.reaction = reaction;
        this.name = name;
        this.avatar = avatar;
    }

    /**
     * An id of its own, for the lists' stable ids.
     */
    public long getId() {

        return id;
    }

    @NonNull
    public ConversationItemAdapter getReaction() {

        return reaction;
    }

    @NonNull
    public String getName() {

        return name;
    }

    @NonNull
    public Bitmap getAvatar() {

        return avatar;
    }
}
