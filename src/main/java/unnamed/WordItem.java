package unnamed;

import androidx.annotation.Nullable;

/**
 * One of the recovery words of a backup, at its place in the phrase; word is null while the
 * slot is not filled.
 */
public class WordItem {

    @Nullable
    public String word;
    public final int index;

    public WordItem(@Nullable String word, int index) {

        this.word = word;
        this.index = index;
    }
}
