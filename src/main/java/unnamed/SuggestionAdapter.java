/*
 * Lists the suggested words for the field being typed, one TextView per row, and passes a tapped
 * word to the callback given at construction. The owner replaces suggestions and must notify the
 * adapter itself.
 */
package unnamed;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.evroren.twinme.ui.backupActivity.WordCompletionView;

import app.style.DesignConstants;

/**
 * The words suggested for the word being typed, one a row; a tap hands the word to onWordClick.
 */
public class SuggestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull
    public List<String> suggestions = Collections.emptyList();
    @NonNull
    private final Consumer<String> onWordClick;

    public SuggestionAdapter(@NonNull WordCompletionView wordCompletionView, @NonNull Consumer<String> onWordClick) {

        // Only the callback is kept; the completion view argument is not stored.
        this.onWordClick = onWordClick;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final TextView wordView = new TextView(parent.getContext());
        // 8dp in pixels; rows get twice that horizontally, e.g. 16dp and 32dp at density 2.0.
        final int padding = (int) (8 * Resources.getSystem().getDisplayMetrics().density);
        wordView.setPadding(2 * padding, padding, 2 * padding, padding);
        wordView.setTextColor(DesignConstants.textColor);
        wordView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(wordView) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final String word = suggestions.get(position);
        ((TextView) holder.itemView).setText(word);
        // Rebound on every bind, so a recycled row hands back the word of its current position.
        holder.itemView.setOnClickListener(view -> onWordClick.accept(word));
    }

    @Override
    public int getItemCount() {

        return suggestions.size();
    }
}
