/*
 * Drives the playback display for a voice recording: on each tick it reads the recorder's
 * position, writes a seconds label and scrolls the shared scroll view so the playhead stays in
 * sight. It reads fields of VoiceRecorderMessageView directly and does nothing once that view's
 * recorder is null.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.os.CountDownTimer;

class RecordCountDownTimer extends CountDownTimer {

    final VoiceRecorderMessageView view;
    final int barCount;

    RecordCountDownTimer(VoiceRecorderMessageView view, long duration, long step, int barCount) {
        super(duration, step);

        this.view = view;
        this.barCount = barCount;
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (view.recorder == null) {
            return;
        }

        float position = ((float) view.recorder.getPosition() / (float) view.recorder.getDuration());
        // Long integer maths scaled by (barCount - 1) / barCount, e.g. 10000 ms left with 4 bars
        // gives 10000 * 3 / 4 / 1000 = 7 seconds.
        int seconds = (int) (millisUntilFinished * (barCount - 1) / barCount / 1000L);
        view.durationText.setText(view.formatDuration(seconds));

        float current = position * view.trackView.getWidth();
        int scroll = 0;
        if (current > view.scrollView.getWidth()) {
            scroll = (int) (current - view.scrollView.getWidth());
        }
        view.scrollView.scrollTo(scroll, 0);
    }
}
