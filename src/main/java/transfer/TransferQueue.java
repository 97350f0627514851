package transfer;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transfers in progress; an item is pending once it is added.
 */
public class TransferQueue {

    private final Set<Transfer.Item> items = ConcurrentHashMap.newKeySet();

    public boolean contains(@NonNull Transfer.Item item) {

        return items.contains(item);
    }

    public void add(@NonNull Transfer.Item item) {

        items.add(item);
    }
}
