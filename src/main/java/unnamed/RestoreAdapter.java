/*
 * Drives the restore and verify screen as three fixed rows: a header with a paste action, a grid
 * of word fields with a suggestion view, and an action row. Each word field's text watcher looks
 * the typed text up in a WordDictionary built on first use. It stores the word in
 * activity.wordSlots only when the text is an exact dictionary word, updates the suggestions, and
 * re-binds the action row when allWordsFilled flips. onBindViewHolder reads the activity's restore
 * fields, so refresh must be called after they change. The action button joins the slot words and
 * starts BackupService.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.services.BackupService;
import org.evroren.twinme.ui.backupActivity.RestoreActivity;
import org.evroren.twinme.ui.backupActivity.WordCompletionView;

import app.style.DesignConstants;

/**
 * The rows of RestoreActivity: the message with the paste action (0), the twelve word fields with
 * the suggestions for the one being typed (1), and the restore or verify button with the outcome
 * (2). A word counts once it is a dictionary word.
 */
public class RestoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Positions double as view types because getItemViewType returns the position, which keeps
     * these values tied to getItemCount's 3.
     */
    private static final int HEADER = 0;
    private static final int WORDS = 1;
    private static final int ACTION = 2;
    /**
     * With six dictionary matches for a prefix, only the first four, in dictionary order, reach
     * the completion view.
     */
    private static final int MAX_SUGGESTIONS = 4;

    @NonNull
    private final RestoreActivity activity;
    /**
     * Set when a word field gains focus and never cleared on focus loss, so selectWord writes into
     * the last field that had focus.
     */
    @Nullable
    private EditText focusedView;
    /**
     * True only while onBindViewHolder writes the slot words into the fields, so the text watchers
     * skip those programmatic changes.
     */
    private boolean binding = false;

    public RestoreAdapter(@NonNull RestoreActivity activity) {

        this.activity = activity;
    }

    /**
     * Shows the state of the restore again.
     */
    public void refresh() {

        // Only the action row depends on restoreState, terminateReason, verifyMode, restoreReport
        // and allWordsFilled, so only it is re-bound.
        notifyItemChanged(ACTION);
    }

    /**
     * Puts a suggested word in the field being typed.
     */
    public void selectWord(@NonNull String word) {

        if (focusedView != null) {
            // setText fires the field's afterTextChanged, which stores the word in its slot,
            // recomputes allWordsFilled and hides the suggestions if the word is the only match.
            focusedView.setText(word);
            // Puts the cursor after the chosen word so typing continues at its end.
            focusedView.setSelection(word.length());
        }
    }

    @Override
    public int getItemViewType(int position) {

        return position;
    }

    @Override
    public int getItemCount() {

        return 3;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final Context context = parent.getContext();
        // 16dp converted with the system display density; at density 2.0 that is 32 pixels.
        final int padding = (int) (16 * Resources.getSystem().getDisplayMetrics().density);
        final View view;
        if (viewType == WORDS) {
            view = LayoutInflater.from(context).inflate(R.layout.restore_activity_words_item, parent, false);
            final GridLayout gridView = view.findViewById(R.id.restore_activity_words_grid);
            final WordCompletionView completionView = view.findViewById(R.id.restore_activity_word_completion_view);
            // Field i becomes grid child i, which onBindViewHolder relies on through
            // getChildAt(wordItem.index); the column weight of 1 shares the width equally.
            for (int i = 0; i < BackupManager.WORD_COUNT; i++) {
                gridView.addView(createWordView(context, i, completionView), new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                        GridLayout.spec(GridLayout.UNDEFINED, 1f)));
            }
        } else {
            // Header and action rows share one layout: the message at child 0 and the action at
            // child 1, an order onBindViewHolder depends on.
            final LinearLayout rowView = new LinearLayout(context);
            rowView.setOrientation(LinearLayout.VERTICAL);
            rowView.setPadding(padding, padding, padding, padding);
            final TextView messageView = new TextView(context);
            messageView.setTextColor(DesignConstants.textColor);
            rowView.addView(messageView);
            final TextView actionView = new TextView(context);
            actionView.setGravity(Gravity.CENTER);
            actionView.setPadding(0, padding / 2, 0, padding / 2);
            actionView.setTextColor(DesignConstants.MAIN_COLOR);
            rowView.addView(actionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only the header's text and click are fixed here; the action row is filled on every
            // bind.
            if (viewType == HEADER) {
                messageView.setText(R.string.restore_view_message);
                actionView.setText(R.string.restore_view_paste);
                actionView.setOnClickListener(v -> activity.pasteWordsFromClipboard());
            }
            view = rowView;
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The header has nothing to bind; its content was set at creation.
        if (position == WORDS) {
            final GridLayout gridView = holder.itemView.findViewById(R.id.restore_activity_words_grid);
            // Writing text fires the watchers; the flag makes them return at once, so a bind
            // neither rewrites slots nor re-notifies.
            binding = true;
            for (WordItem wordItem : activity.wordSlots) {
                ((EditText) gridView.getChildAt(wordItem.index)).setText(wordItem.word == null ? "" : wordItem.word);
            }
            binding = false;

        } else if (position == ACTION) {
            final LinearLayout rowView = (LinearLayout) holder.itemView;
            final TextView messageView = (TextView) rowView.getChildAt(0);
            final TextView actionView = (TextView) rowView.getChildAt(1);
            final RestoreState restoreState = activity.restoreState;
            // While the service reads the backup or waits for confirmation, the button stays
            // invisible but keeps its space.
            final boolean running = restoreState == RestoreState.STARTING || restoreState == RestoreState.WAIT_CONFIRM;
            // Any other ending, such as an error or a cancel, counts as not done and hides the
            // message.
            final boolean done = restoreState == RestoreState.TERMINATED && activity.terminateReason == TerminateReason.SUCCESS;

            messageView.setVisibility(done ? View.VISIBLE : View.GONE);
            actionView.setVisibility(running ? View.INVISIBLE : View.VISIBLE);
            // Only a successful restore offers the restart; a successful verification falls
            // through to show the report.
            if (done && !activity.verifyMode) {
                messageView.setText(R.string.restore_view_success);
                actionView.setText(R.string.restore_view_restart);
                actionView.setEnabled(true);
                actionView.setOnClickListener(v -> activity.restartApplication());
            } else {
                if (done) {
                    // A null report is shown as not up to date.
                    messageView.setText(activity.restoreReport != null && activity.restoreReport.isUpToDate()
                            ? R.string.restore_view_verify_success : R.string.backup_view_verify_not_up_to_date);
                }
                actionView.setText(activity.verifyMode ? R.string.account_view_backup_verify : R.string.restore_view_confirm);
                // The button is usable only once every slot holds a dictionary word; at half alpha
                // it looks dimmed while disabled.
                actionView.setEnabled(activity.allWordsFilled);
                actionView.setAlpha(activity.allWordsFilled ? 1f : 0.5f);
                actionView.setOnClickListener(v -> startRestore());
            }
        }
    }

    //
    // Private methods
    //

    @NonNull
    private EditText createWordView(@NonNull Context context, int index, @NonNull WordCompletionView completionView) {

        final EditText wordView = new EditText(context);
        // The hint is the 1-based place in the phrase, so field 0 shows 1.
        wordView.setHint(String.valueOf(index + 1));
        wordView.setSingleLine(true);
        // Turning off the keyboard's suggestions leaves the completion view as the only source of
        // words.
        wordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        wordView.setTextColor(DesignConstants.textColor);
        wordView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                focusedView = wordView;
            }
        });
        wordView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {

                // Also ignores fields whose index has no slot in activity.wordSlots.
                if (binding || index >= activity.wordSlots.size()) {
                    return;
                }
                if (activity.wordDictionary == null) {
                    // With 11 bits the dictionary holds the first 2048 lines of the word list; it
                    // is kept on the activity for later fields.
                    activity.wordDictionary = new WordDictionary(activity, 11);
                }
                final String word = text.toString();
                final List<String> found = activity.wordDictionary.find(word);
                // find returns every word starting with the text, so the text is in the list only
                // if it is a full dictionary word; for example, a partial word leaves the slot
                // null.
                activity.wordSlots.get(index).word = found.contains(word) ? word : null;

                // The suggestions show while the word is not complete.
                final List<String> suggestions = found.size() == 1 && found.contains(word) ? Collections.<String>emptyList() : found;
                // suggestions.subList is a view of the found list, capped at MAX_SUGGESTIONS.
                completionView.setWordsSuggestions(suggestions.subList(0, Math.min(suggestions.size(), MAX_SUGGESTIONS)));
                // Empty text gives no matches, since find returns none for an empty prefix, and so
                // hides the view.
                completionView.setVisibility(suggestions.isEmpty() ? View.GONE : View.VISIBLE);

                // Recomputed over all slots, because editing one field can complete or break the
                // whole phrase.
                boolean allWordsFilled = true;
                for (WordItem wordItem : activity.wordSlots) {
                    allWordsFilled &= wordItem.word != null;
                }
                // Re-binding only when the value flips avoids refreshing the action row on every
                // keystroke.
                if (allWordsFilled != activity.allWordsFilled) {
                    activity.allWordsFilled = allWordsFilled;
                    notifyItemChanged(ACTION);
                }
            }
        });
        return wordView;
    }

    /**
     * Asks BackupService to open the backup with the words; its answers reach the screen.
     */
    private void startRestore() {

        // Joins the slot words with single spaces, for example three slots a, b, c give "a b c".
        final StringBuilder words = new StringBuilder();
        for (WordItem wordItem : activity.wordSlots) {
            words.append(words.length() == 0 ? "" : " ").append(wordItem.word);
        }
        // An explicit intent to BackupService carrying the backup file path, the verify flag and
        // the joined words.
        final Intent intent = new Intent("org.evroren.device.android.twinme.START_RESTORE");
        intent.setClass(activity, BackupService.class);
        intent.putExtra("org.evroren.device.android.twinme.FILE_PATH", activity.backupFilePath);
        intent.putExtra("org.evroren.device.android.twinme.BackupVerifyMode", activity.verifyMode);
        intent.putExtra("passwordWords", words.toString());
        activity.startService(intent);
    }
}
