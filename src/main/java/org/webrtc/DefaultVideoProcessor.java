package org.webrtc;

public abstract class DefaultVideoProcessor implements VideoProcessor {

    /**
     * Applies the adaptation parameters to the captured frame and forwards the
     * adapted frame, if any, to {@link #onFrameCaptured(VideoFrame)}.
     *
     * @param in <code>VideoFrame</code> to adapt.
     * @param parameters <code>FrameAdaptationParameters</code> that describes the adaptation.
     */
    @Override
    public void onFrameCaptured(VideoFrame in, FrameAdaptationParameters parameters) {
        VideoFrame out = VideoProcessor.applyFrameAdaptationParameters(in, parameters);
        // A null result means the adaptation dropped the frame.
        if (out != null) {
            onFrameCaptured(out);
            // The adapted frame is released right after forwarding, so a consumer keeping it must
            // retain it.
            out.release();
        }
    }
}
