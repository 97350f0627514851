/*
 * Shows the address of a link item, own or the peer's, in a row of the files list.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.LinkItem;
import org.evroren.twinme.ui.baseItemActivity.PeerLinkItem;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

/**
 * Row for one link entry in the document list: the link's address.
 */
public class LinkViewHolder extends RecyclerView.ViewHolder {

    private final TextView urlView;

    LinkViewHolder(View view) {
        super(view);

        // The colour is set once here because every row uses the same one.
        urlView = (TextView) view.findViewById(R.id.conversation_files_link_item_url_view);
        urlView.setTextColor(DesignConstants.TEXT_COLOR);
    }

    public void bind(BaseItem item, ConversationFilesActivity activity) {

        // Both link item kinds carry a URL; any other item clears the text, so a reused row does
        // not keep the previous address.
        if (item instanceof LinkItem) {
            urlView.setText(((LinkItem) item).getUrl().toString());
        } else if (item instanceof PeerLinkItem) {
            urlView.setText(((PeerLinkItem) item).getUrl().toString());
        } else {
            urlView.setText("");
        }
    }
}
