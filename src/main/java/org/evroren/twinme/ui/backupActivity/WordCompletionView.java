/*
 * Draws a card holding a list of word suggestions for the restore screen and forwards a tapped
 * suggestion to the restore screen's adapter through selectWord. The two-argument constructor
 * casts its context to RestoreActivity and inflates the layout; the one-argument constructor does
 * neither.
 */
package org.evroren.twinme.ui.backupActivity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.function.Consumer;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;
import unnamed.SuggestionAdapter;

public class WordCompletionView extends PercentRelativeLayout {

    public SuggestionAdapter suggestionAdapter;
    public RestoreActivity restoreActivity;

    public WordCompletionView(Context context) {
        super(context);
    }

    public WordCompletionView(Context context, AttributeSet attributes) {
        super(context, attributes);

        // The context must be a RestoreActivity, otherwise this cast throws.
        this.restoreActivity = (RestoreActivity) context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.word_completion_view, this, true);

        MaterialCardView cardView = findViewById(R.id.word_completion_card_view);
        // These values are in pixels, not dp.
        cardView.setRadius(11);
        cardView.setStrokeWidth(2);
        cardView.setStrokeColor(DesignConstants.strokeColor);
        cardView.setBackgroundColor(DesignConstants.toolbarColor);

        // restoreAdapter is read when a suggestion is tapped, not when the view is built.
        Consumer<String> clickCallback = word -> this.restoreActivity.restoreAdapter.selectWord(word);
        this.suggestionAdapter = new SuggestionAdapter(this, clickCallback);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getContext());
        RecyclerView recyclerView = findViewById(R.id.word_completion_list_view);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(this.suggestionAdapter);
        recyclerView.setItemAnimator(null);
    }

    /**
     * Keeps the given list itself rather than a copy, and rebinds every row.
     */
    public void setWordsSuggestions(List<String> words) {

        this.suggestionAdapter.suggestions = words;
        this.suggestionAdapter.notifyDataSetChanged();
    }
}
