/*
 * Holds one main-list entry: a descriptor state, a count, collected bitmaps and a list of pending
 * ids that refresh resolves against a map of descriptor sources. reset must run before refresh,
 * since refresh reads the pending and bitmap lists that reset installs.
 */
package org.evroren.twinme.ui.mainActivity;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.resources.ResourceIds2;

import org.evroren.evroren.state.DescriptorState;

import items.DescriptorSource;

public class ContactListItem extends MainItem {

    private int count = 0;
    private List items;
    private List pendingIds;
    private List bitmaps;
    private DescriptorState.State state;

    ContactListItem(UUID id, DescriptorSource conversation, DescriptorState.State state) {

        super(id, conversation);

        this.state = state;
    }

    @Override
    public String getDisplayText(Context context) {

        // A CREATED entry shows a fixed label in place of the parent's text.
        if (this.state == DescriptorState.State.CREATED) {
            return context.getString(ResourceIds2.createdStateLabel);
        }

        return super.getDisplayText(context);
    }

    List getBitmaps() {

        return this.bitmaps;
    }

    DescriptorState.State getState() {

        return this.state;
    }

    int getCount() {

        return this.count;
    }

    void setState(DescriptorState.State state) {

        this.state = state;
    }

    void setCount(int count) {

        this.count = count;
    }

    void reset(List pendingIds) {

        this.pendingIds = pendingIds;
        this.items = null;
        this.bitmaps = new ArrayList<>();
    }

    /**
     * Rebuilds items from the pending ids found in the map and returns the ids still missing, e.g.
     * pending [A, B] with only A mapped gives items [A's source] and returns [B].
     */
    List refresh(Map descriptorSources, UUID uuid, Bitmap bitmap) {

        List pendingIds = new ArrayList();
        // A given uuid absent from the map is dropped from pending, so it is neither resolved nor
        // returned again.
        if (uuid != null && !descriptorSources.containsKey(uuid)) {
            
            this.pendingIds.remove(uuid);
        }

        if (bitmap != null && !this.bitmaps.contains(bitmap)) {
            this.bitmaps.add(bitmap);
        }

        this.items = new ArrayList();
        for (Object p : this.pendingIds) {
            if (descriptorSources.containsKey(p)) {
                
                this.items.add(descriptorSources.get(p));
            } else {
                
                pendingIds.add(p);
            }
        }

        return pendingIds;
    }
}
