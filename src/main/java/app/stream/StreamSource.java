/*
 * Declares start, stop, and access to the stream's PlaybackListener.
 */
package app.stream;

import androidx.annotation.NonNull;

public interface StreamSource {

    void start();

    void stop();

    @NonNull
    PlaybackListener getStream();
}
