/*
 * Backs the invitation list with three kinds of row: an add row at position 0, a message row at
 * position 1, and one row per pending invitation from position 2 on. The adapter reads the list it
 * was given directly, so its owner must call notifyDataSetChanged after changing that list. Taps
 * go to an InvitationListener, and invitation rows report their index in the list rather than
 * their adapter position.
 */
package org.evroren.twinme.ui.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import holders.EmptyMessageHolder;

import invitation.AddInvitationHolder;
import invitation.InvitationHolder;
import invitation.PendingInvitation;

import java.util.List;

import org.evroren.device.android.twinme.R;

public class InvitationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull
    private final InvitationListener listener;
    @NonNull
    private final InvitationCodeActivity activity;
    @NonNull
    private final List<PendingInvitation> invitations;

    private static final int VIEW_TYPE_EMPTY = 0;
    private static final int VIEW_TYPE_ADD_INVITATION = 1;
    private static final int VIEW_TYPE_INVITATIONS = 2;

    public InvitationAdapter(@NonNull InvitationCodeActivity activity, @NonNull List<PendingInvitation> invitations, @NonNull InvitationListener listener) {

        this.listener = listener;
        this.activity = activity;
        this.invitations = invitations;

        setHasStableIds(false);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

    }

    @Override
    public int getItemCount() {

        // With no invitations only position 0 exists, and getItemViewType maps it to the add row.
        if (invitations.isEmpty()) {
            return 1;
        }

        // Two fixed rows plus the invitations: 3 invitations give 5 rows, positions 0 to 4.
        return 2 + invitations.size();
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 1) {

            return VIEW_TYPE_EMPTY;

        } else if (position == 0) {

            return VIEW_TYPE_ADD_INVITATION;
        } else {

            return VIEW_TYPE_INVITATIONS;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int itemType = getItemViewType(position);

        if (itemType == VIEW_TYPE_EMPTY) {

            EmptyMessageHolder emptyMessageHolder = (EmptyMessageHolder) holder;

            emptyMessageHolder.bind(activity.getString(R.string.invitations_activity_empty_invitations_message));
        } else if (itemType == VIEW_TYPE_ADD_INVITATION) {

            AddInvitationHolder addInvitationHolder = (AddInvitationHolder) holder;

            addInvitationHolder.itemView.setOnClickListener(v -> listener.onAddClicked());

            addInvitationHolder.bind(activity.getString(R.string.invitations_activity_begin_text_title), activity.getString(R.string.invitations_activity_begin_text));
        } else {

            InvitationHolder invitationHolder = (InvitationHolder) holder;

            // The final invitation sits at size + 1; with 3 invitations that is position 4.
            boolean isLast = position == invitations.size() + 1;

            invitationHolder.itemView.setOnClickListener(v -> {

                if (position >= 0) {

                    // Subtracts the two fixed rows so the listener gets an index into the
                    // invitations list; for example, position 2 becomes 0.
                    listener.onItemClicked(position - 2);
                }
            });

            // The same offset of 2 turns the adapter position into the list index being bound.
            invitationHolder.bind(invitations.get(position - 2), isLast);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflates with the activity's inflater and attachToRoot false, because RecyclerView
        // attaches each row itself.
        LayoutInflater inflater = activity.getLayoutInflater();

        if (viewType == VIEW_TYPE_EMPTY) {
            View view2 = inflater.inflate(R.layout.contact_item_empty_view, parent, false);
            return new EmptyMessageHolder(view2, null);
        }

        if (viewType == VIEW_TYPE_ADD_INVITATION) {
            View view1 = inflater.inflate(R.layout.item_view, parent, false);
            return new AddInvitationHolder(view1);
        }

        View view0 = inflater.inflate(R.layout.invitation_item_view, parent, false);
        return new InvitationHolder(view0);
    }

    /**
     * Receives taps: onItemClicked gets an index into the invitations list, and onAddClicked fires
     * for the row at position 0.
     */
    public interface InvitationListener {

        void onItemClicked(int position);

        void onAddClicked();
    }
}
