/*
 * Lets keyboards insert PNG, JPEG and GIF content into this text field. onCreateInputConnection
 * advertises these types in the EditorInfo and wraps the connection, so committed content is
 * checked against them and passed to the registered KeyboardInputCallback. A return of true
 * reports the content as accepted, and false refuses it.
 */
package org.evroren.twinme.utils;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public class ConversationEditText extends AppCompatEditText {

    private KeyboardInputCallback keyboardCallback;
    /**
     * The same list is advertised to the keyboard and used to filter what comes back, so the two
     * always match.
     */
    private final String[] mimeTypes = {"image/png", "image/jpeg", "image/gif"};

    public ConversationEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(@NonNull EditorInfo editorInfo) {
        final InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        EditorInfoCompat.setContentMimeTypes(editorInfo, mimeTypes);
        return InputConnectionCompat.createWrapper(inputConnection, editorInfo, (inputContentInfo, flags, opts) -> {
            // On SDK 25 and above, when bit 1 of `flags` is set, `inputContentInfo.requestPermission()` runs
            // first. If it throws, the content is refused.
            if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    return false;
                }
            }

            // Check if one of the supported mimeTypes is supported
            for (String mimeType : mimeTypes) {
                // The first matching type accepts the content; true is returned even when no
                // callback is registered.
                if (inputContentInfo.getDescription().hasMimeType(mimeType)) {
                    if (keyboardCallback != null) {
                        keyboardCallback.onContentReceived(inputContentInfo, flags, opts);
                    }
                    return true;
                }
            }

            return false;
        });
    }

    /**
     * Replaces any earlier listener; passing null stops delivery.
     */
    public void setKeyBoardInputCallbackListener(KeyboardInputCallback callbackListener) {
        keyboardCallback = callbackListener;
    }

    /**
     * Receives the content, flags and options exactly as the keyboard committed them, after the
     * type check has passed.
     */
    public interface KeyboardInputCallback {
        void onContentReceived(InputContentInfoCompat inputContentInfo, int flags, Bundle opts);

    }
}
