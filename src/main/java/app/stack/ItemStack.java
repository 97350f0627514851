/*
 * Holds call descriptors for one conversation source, newest first, tagged with a creation-order
 * sequence number; push inserts at index 0 so peek returns the latest, and the contact and active
 * state are read from the conversation.
 */
package app.stack;

import java.util.ArrayList;
import java.util.List;

import org.evroren.evroren.DescriptorService.CallDescriptor;

import app.model.Contact;
import items.DescriptorSource;

public class ItemStack {

    private static int nextSequence = 0;

    private final long sequence;
    private final DescriptorSource conversation;
    private final List<CallDescriptor> items;

    public ItemStack(DescriptorSource conversation, CallDescriptor descriptor) {

        // Post-increment of the shared counter gives the first stack 0, the next 1, and so on.
        this.sequence = nextSequence++;
        this.conversation = conversation;

        this.items = new ArrayList<>();

        this.items.add(descriptor);
    }

    public void push(CallDescriptor callDescriptor) {

        this.items.add(0, callDescriptor);
    }

    public List<CallDescriptor> getItems() {

        // Returns the live list, so edits made by callers change size and peek.
        return this.items;
    }

    public Contact getDescriptor() {
        return conversation.getContact();
    }

    public int size() {

        return this.items.size();
    }

    public long getSequence() {

        return this.sequence;
    }

    public CallDescriptor peek() {

        return this.items.get(0);
    }

    public DescriptorSource getConversation() {

        return this.conversation;
    }

    boolean isActive() {

        return this.conversation.isActive();
    }
}
