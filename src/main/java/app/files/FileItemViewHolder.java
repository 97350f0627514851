/*
 * Holds one row of the conversation files screen. The constructor looks up the title and inner
 * list views once and gives the list its own vertical adapter. bind only replaces the title text
 * and the month's documents, so a recycled row reuses both views.
 */
package app.files;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.twinme.ui.conversationFilesActivity.ConversationFilesActivity;
import org.evroren.twinme.ui.conversationFilesActivity.DocumentListAdapter;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

/**
 * One month of files: the month's title over the list of its documents.
 */
public class FileItemViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final DocumentListAdapter documentListAdapter;

    public FileItemViewHolder(@NonNull View view, @NonNull ConversationFilesActivity activity) {
        super(view);

        titleView = view.findViewById(R.id.conversation_files_grid_title_view);
        titleView.setTextColor(DesignConstants.TEXT_COLOR);
        RecyclerView listView = view.findViewById(R.id.conversation_files_grid_list_view);
        listView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        // Each row owns its DocumentListAdapter, so setDocuments in bind changes only this row's
        // inner list.
        documentListAdapter = new DocumentListAdapter(activity);
        listView.setAdapter(documentListAdapter);
    }

    public void bind(@NonNull ConversationFileGroup group) {

        titleView.setText(group.getTitle());
        documentListAdapter.setDocuments(group);
    }
}
