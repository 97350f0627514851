package app.util2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The floating preview of the local video; the application keeps its position in a ViewState
 * while screens change.
 */
public class VideoPreviewView extends FrameLayout {

    public VideoPreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);
    }
}
