package transfer;

/**
 * A transfer of content into the app.
 */
public final class Transfer {

    /**
     * One piece of content being transferred; equal items are the same transfer.
     */
    public interface Item {
    }

    private Transfer() {
    }
}
