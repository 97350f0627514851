package org.evroren.twinme.ui.conversationFilesActivity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal pager of the full-screen media. A gesture with more than one finger is left to the
 * item under it, so a pinch zooms the image instead of paging.
 */
public class FullScreenMediaRecyclerView extends RecyclerView {

    public FullScreenMediaRecyclerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (event.getPointerCount() > 1) {
            return false;
        }

        return super.onInterceptTouchEvent(event);
    }
}
