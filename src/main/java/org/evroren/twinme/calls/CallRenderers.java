package org.evroren.twinme.calls;

import androidx.annotation.Nullable;

import org.webrtc.SurfaceViewRenderer;

/**
 * The video views of the current call: mine and the peer's; null in an audio call.
 */
public class CallRenderers {

    @Nullable
    private final SurfaceViewRenderer localRenderer;
    @Nullable
    private final SurfaceViewRenderer remoteRenderer;

    public CallRenderers(@Nullable SurfaceViewRenderer localRenderer, @Nullable SurfaceViewRenderer remoteRenderer) {

        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;
    }

    @Nullable
    public SurfaceViewRenderer getLocalRenderer() {

        return localRenderer;
    }

    @Nullable
    public SurfaceViewRenderer getRemoteRenderer() {

        return remoteRenderer;
    }
}
