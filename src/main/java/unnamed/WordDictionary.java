package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.evroren.device.android.twinme.R;

/**
 * The words that backup keys are made of: the first 2^bits words of the backup_words list, one
 * a line, so that each word of a key carries bits bits.
 */
public class WordDictionary {

    @NonNull
    private final List<String> words = new ArrayList<>();

    public WordDictionary(@NonNull Context context, int bits) {

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.backup_words), StandardCharsets.UTF_8))) {
            String line;
            while (words.size() < (1 << bits) && (line = reader.readLine()) != null) {
                words.add(line.trim());
            }
        } catch (IOException exception) {
            throw new IllegalStateException("backup_words cannot be read", exception);
        }
    }

    /**
     * The words that start with prefix, in the list's order; none for an empty prefix.
     */
    @NonNull
    public List<String> find(@NonNull String prefix) {

        if (prefix.isEmpty()) {
            return Collections.emptyList();
        }
        final List<String> found = new ArrayList<>();
        for (String word : words) {
            if (word.startsWith(prefix)) {
                found.add(word);
            }
        }
        return found;
    }

    public int size() {

        return words.size();
    }

    @NonNull
    public String get(int index) {

        return words.get(index);
    }
}
