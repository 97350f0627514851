/*
 * Provides the voice-message bar: it records through a VoiceRecorder, draws the level track as
 * samples arrive, and lets the user play, pause, cancel or delete the take before the activity
 * sends it. The view keeps three pieces of state: the recorder, a countdown timer that exists only
 * during playback, and mDeleteButton's alpha. That alpha is 1.0 while a take exists and 0.5 when
 * there is none, and isIdle and resetRecording read it. prepareRecording must run first to create
 * and start the recorder. The record and resume buttons then move between recording and paused.
 * Recorder callbacks arrive through the Observer methods at the end.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.percentlayout.widget.PercentRelativeLayout;

import java.io.File;

import app.resources.ResourceIds;
import app.style.DesignConstants;
import app.util2.ClipboardUtils;

import audio.VoiceRecorder;

import org.evroren.twinme.utils.RoundedView;

import core.ErrorCodes;

import analytics.AnalyticsEvent;

public class VoiceRecorderMessageView extends PercentRelativeLayout implements VoiceRecorder.Observer {

    /**
     * Color of the ring around the record button.
     */
    private static final int recordColor = Color.argb(255, 253, 96, 93);

    private ConversationActivity mConversationActivity;
    private View mRecordButton;
    private View mRecordContainer;
    private View mProgressView;
    private View mResumeButton;
    private View mPlayButton;
    private View mPauseButton;
    private View mCancelButton;
    private View mDeleteButton;
    /**
     * These four fields have package access because RecordCountDownTimer reads them on every tick.
     */
    ScrollView scrollView;
    TextView durationText;
    RecordTrackView trackView;
    VoiceRecorder recorder;
    /**
     * Set only by the play click. It is cleared by cancel, reset, the record-button handler,
     * releaseRecorder and playback completion.
     */
    private CountDownTimer timer = null;

    public VoiceRecorderMessageView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // The host must be a ConversationActivity; any other context throws ClassCastException.
        mConversationActivity = (ConversationActivity) context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {

            // There is no parent during construction, so the inflated layout comes back unattached
            // and is added explicitly.
            View view = layoutInflater.inflate(app.resources.PrimaryResourceIds.voiceRecorderMessageView, (ViewGroup)getParent());
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(view);

            initViews();
        }
    }

    //
    // Private Methods
    //

    private void initViews() {

        setBackgroundColor(DesignConstants.voiceBackgroundColor);

        mRecordContainer = findViewById(ResourceIds.recordContainer);
        mRecordContainer.setClickable(true);
        scrollView = (ScrollView)findViewById(ResourceIds.scrollView);
        mProgressView = findViewById(ResourceIds.progressView);
        trackView = (RecordTrackView) findViewById(ResourceIds.trackView);

        mRecordButton = findViewById(ResourceIds.recordButton);
        // The record button's handler suspends the recorder, shows the resume button, restores the
        // wide track and calls recorder.start again.
        mRecordButton.setOnClickListener(v -> stopRecording());

        RoundedView recordRing = (RoundedView) findViewById(ResourceIds.recordRing);
        recordRing.setColor(recordColor);

        RoundedView recordDot = (RoundedView) findViewById(ResourceIds.recordDot);
        recordDot.setColor(Color.WHITE);

        mResumeButton = findViewById(ResourceIds.resumeButton);
        // The resume button's handler pauses recording and exposes the cancel and play controls.
        mResumeButton.setOnClickListener(v -> resumeRecording());

        RoundedView playBackground = (RoundedView) findViewById(ResourceIds.playBackground);
        playBackground.setBorder(2, DesignConstants.accentColor());
        playBackground.setColor(DesignConstants.voiceBackgroundColor);

        ImageView playIcon = (ImageView) findViewById(ResourceIds.playIcon);
        playIcon.setColorFilter(DesignConstants.accentColor());

        mCancelButton = findViewById(ResourceIds.cancelButton);
        mCancelButton.setOnClickListener(v -> cancelRecording());
        mCancelButton.setVisibility(INVISIBLE);

        RoundedView cancelBackground = (RoundedView) findViewById(ResourceIds.cancelBackground);
        cancelBackground.setColor(DesignConstants.actionColor);

        ImageView cancelIcon = (ImageView) findViewById(ResourceIds.cancelIcon);
        cancelIcon.setColorFilter(DesignConstants.voiceBackgroundColor);

        mPlayButton = findViewById(ResourceIds.playButton);
        mPlayButton.setVisibility(INVISIBLE);
        // Each play click notifies the activity before starting playback, and does nothing without
        // a recorder.
        mPlayButton.setOnClickListener(v -> {
            if (recorder == null) {
                return;
            }

            mConversationActivity.onVoiceRecorderAction();
            recorder.play();

            long duration = recorder.getDuration();
            // A timer left from an earlier click in the same playback is reused, so only the
            // buttons are swapped.
            if (timer == null) {
                // One tick per bar: a 15000 ms take gives 64 bars and a step of 15000 / 64 = 234
                // ms. computeBarCount never returns 0, so the division is safe.
                int barCount = computeBarCount((int) duration);
                timer = new RecordCountDownTimer(this, duration, recorder.getDuration() / barCount, barCount);
                mPlayButton.setVisibility(INVISIBLE);
                mPauseButton.setVisibility(VISIBLE);
                timer.start();
            }
            mPlayButton.setVisibility(INVISIBLE);
            mPauseButton.setVisibility(VISIBLE);
        });

        RoundedView pauseBackground = (RoundedView) findViewById(ResourceIds.pauseBackground);
        pauseBackground.setColor(Color.WHITE);
        // A 6-unit scaled inset on every side, set both as absolute and as start/end margins so it
        // holds in either layout direction.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) pauseBackground.getLayoutParams();
        layoutParams.leftMargin = (int) (6 * DesignConstants.scale);
        layoutParams.rightMargin = (int) (6 * DesignConstants.scale);
        layoutParams.topMargin = (int) (6 * DesignConstants.scale);
        layoutParams.bottomMargin = (int) (6 * DesignConstants.scale);
        layoutParams.setMarginStart((int) (6 * DesignConstants.scale));
        layoutParams.setMarginEnd((int) (6 * DesignConstants.scale));

        ImageView pauseIcon = (ImageView) findViewById(ResourceIds.pauseIcon);
        pauseIcon.setColorFilter(DesignConstants.accentColor());

        mPauseButton = findViewById(ResourceIds.pauseButton);
        // Pausing playback swaps the buttons but leaves the timer in place.
        mPauseButton.setOnClickListener(v -> {
            if (recorder == null) {
                return;
            }

            mConversationActivity.onVoiceRecorderAction();
            recorder.pause();
            mPauseButton.setVisibility(INVISIBLE);
            mPlayButton.setVisibility(VISIBLE);
        });
        mPauseButton.setVisibility(INVISIBLE);

        RoundedView deleteBackground = (RoundedView) findViewById(ResourceIds.deleteBackground);
        deleteBackground.setColor(Color.WHITE);
        layoutParams = (ViewGroup.MarginLayoutParams) deleteBackground.getLayoutParams();
        layoutParams.leftMargin = (int) (6 * DesignConstants.scale);
        layoutParams.rightMargin = (int) (6 * DesignConstants.scale);
        layoutParams.topMargin = (int) (6 * DesignConstants.scale);
        layoutParams.bottomMargin = (int) (6 * DesignConstants.scale);
        layoutParams.setMarginStart((int) (6 * DesignConstants.scale));
        layoutParams.setMarginEnd((int) (6 * DesignConstants.scale));

        ImageView deleteIcon = (ImageView) findViewById(ResourceIds.deleteIcon);
        deleteIcon.setColorFilter(DesignConstants.accentColor());

        mDeleteButton = findViewById(ResourceIds.deleteButton);
        // Delete acts only while a take exists; resetRecording checks the alpha itself.
        mDeleteButton.setOnClickListener(v -> resetRecording());
        // Half alpha means no take exists yet; prepareRecording and showRecordButton raise it to
        // 1.0.
        mDeleteButton.setAlpha(0.5f);
        // Returning true consumes the long press, so the click handler does not also run.
        mDeleteButton.setOnLongClickListener(v -> {
            mConversationActivity.onVoiceRecordDeleteLongClick();
            return true;
        });

        ImageView durationIcon = (ImageView) findViewById(ResourceIds.durationIcon);
        durationIcon.setColorFilter(Color.WHITE);
        ViewGroup.LayoutParams viewParameters = durationIcon.getLayoutParams();
        viewParameters.height = (int) (30 * DesignConstants.scale);

        durationText = (TextView) findViewById(ResourceIds.durationText);
        DesignConstants.applyTextStyle(durationText, DesignConstants.timeTextStyle);
        durationText.setTextColor(Color.WHITE);
        // The label starts at zero seconds.
        durationText.setText(formatDuration(0));
    }

    /**
     * Pauses the recorder, resets the scroll position, shows cancel and play, and marks a session by
     * setting delete alpha to 1.0.
     */
    private void showRecordButton() {
        if (recorder != null) {
            recorder.pauseRecording();
        }
        scrollView.scrollTo(0, 0);
        mCancelButton.setVisibility(VISIBLE);
        mPlayButton.setVisibility(VISIBLE);
        mDeleteButton.setAlpha(1.0f);

        // The track narrows to 60.42% of the width with an 18.5% leading margin to make room for
        // the cancel and play buttons. requestLayout makes the percent changes take effect.
        LayoutParams layoutParams = (LayoutParams) scrollView.getLayoutParams();
        layoutParams.getPercentLayoutInfo().widthPercent = 0.6042f;
        layoutParams.getPercentLayoutInfo().leftMarginPercent = 0.185f;
        layoutParams.getPercentLayoutInfo().startMarginPercent = 0.185f;
        scrollView.requestLayout();
    }

    /**
     * The recorder is suspended and then released, and releaseRecorder also cancels the timer, so
     * the timer check that follows finds nothing in that path. The controls then return to their
     * first state with the wide 75.70% track.
     */
    private void cancelRecording() {

        mConversationActivity.onVoiceRecorderAction();

        pauseRecorder();
        releaseRecorder();
        mConversationActivity.onVoiceRecordCancel();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        trackView.reset();

        mRecordButton.setVisibility(VISIBLE);

        mCancelButton.setVisibility(INVISIBLE);
        mPlayButton.setVisibility(INVISIBLE);
        mPauseButton.setVisibility(INVISIBLE);
        mDeleteButton.setAlpha(0.5f);
        durationText.setText(formatDuration(0));

        LayoutParams layoutParams = (LayoutParams) scrollView.getLayoutParams();
        layoutParams.getPercentLayoutInfo().widthPercent = 0.7570f;
        layoutParams.getPercentLayoutInfo().leftMarginPercent = 0.0185f;
        layoutParams.getPercentLayoutInfo().startMarginPercent = 0.0185f;
        scrollView.requestLayout();
    }

    /**
     * Only runs while a take exists and a recorder is present. It stops the recorder but keeps the
     * object, unlike cancelRecording, which releases it.
     */
    private void resetRecording() {

        if (mDeleteButton.getAlpha() == 1.0f && recorder != null) {
            mConversationActivity.onVoiceRecorderAction();

            recorder.stop();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            trackView.reset();

            mRecordButton.setVisibility(VISIBLE);

            mCancelButton.setVisibility(INVISIBLE);
            mPlayButton.setVisibility(INVISIBLE);
            mPauseButton.setVisibility(INVISIBLE);
            mDeleteButton.setAlpha(0.5f);
            durationText.setText(formatDuration(0));

            LayoutParams layoutParams = (LayoutParams) scrollView.getLayoutParams();
            layoutParams.getPercentLayoutInfo().widthPercent = 0.7570f;
            layoutParams.getPercentLayoutInfo().leftMarginPercent = 0.0185f;
            layoutParams.getPercentLayoutInfo().startMarginPercent = 0.0185f;
            scrollView.requestLayout();
        }
    }

    /**
     * Suspends first, drops any playback timer, restores the wide track and then restarts the
     * recorder. Without a recorder only the controls change.
     */
    private void stopRecording() {

        mConversationActivity.onVoiceRecorderAction();

        pauseRecorder();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        mPlayButton.setVisibility(INVISIBLE);
        mPauseButton.setVisibility(INVISIBLE);
        mResumeButton.setVisibility(VISIBLE);

        mRecordButton.setVisibility(INVISIBLE);

        LayoutParams layoutParams = (LayoutParams) scrollView.getLayoutParams();
        layoutParams.getPercentLayoutInfo().widthPercent = 0.7570f;
        layoutParams.getPercentLayoutInfo().leftMarginPercent = 0.0185f;
        layoutParams.getPercentLayoutInfo().startMarginPercent = 0.0185f;
        scrollView.requestLayout();

        if (recorder != null) {
            recorder.start();
        }
        mConversationActivity.onVoiceRecordStateChanged();
    }

    /**
     * Public so the activity can call it. It pauses recording through showRecordButton and shows
     * the record button in place of resume.
     */
    public void resumeRecording() {

        mConversationActivity.onVoiceRecorderAction();

        showRecordButton();

        mResumeButton.setVisibility(INVISIBLE);
        mRecordButton.setVisibility(VISIBLE);
    }

    /**
     * The track is sized to the scroll view's current height, which is 0 if layout has not
     * happened yet. Any previous recorder and timer are released before a new recorder with this
     * view as observer is created and started.
     */
    private void startRecorder() {

        trackView.getLayoutParams().height = scrollView.getHeight();

        releaseRecorder();

        recorder = new VoiceRecorder(getContext(), this);
        recorder.start();
        mConversationActivity.onVoiceRecordStateChanged();
    }

    /**
     * Takes whole seconds, so callers divide milliseconds by 1000 first; the value is narrowed to
     * int.
     */
    final String formatDuration(long duration) {

        return ClipboardUtils.formatTime((int) duration, "mm:ss");
    }

    /**
     * Allows 64 bars per 15 seconds after truncating to whole seconds, e.g. 7500 ms gives 7 s and
     * round(7 * 64 / 15) = 30. Only a take under one second yields 0, and then 3 bars are used.
     */
    private int computeBarCount(int duration) {

        int count = Math.round(((float) (duration/1000) * 64.0f / 15.0f));
        if (count != 0) {
            return count;
        }

        return 3;
    }

    /**
     * Called for each progress callback. The progress view's width follows the track's start line,
     * and the scroll keeps the newest sample at the right edge, e.g. a start line of 900 in a
     * 600-wide scroll view scrolls by 300.
     */
    private void updateProgress(long duration, int volume) {

        int seconds = (int) (duration / 1000);
        durationText.setText(formatDuration(seconds));
        trackView.addSample(volume);
        mProgressView.getLayoutParams().width = trackView.getStartLine();
        int scroll = 0;
        if (trackView.getStartLine() > scrollView.getWidth()) {
            scroll = trackView.getStartLine() - scrollView.getWidth();
        }
        scrollView.scrollTo(scroll, 0);
    }

    //
    // Public Methods
    //

    public boolean isIdle() {

        // True while the delete alpha is 1.0, which is the marker that a take exists.
        return mDeleteButton.getAlpha() == 1.0f;
    }

    /**
     * Safe to call repeatedly; afterwards both recorder and timer are null.
     */
    public void releaseRecorder() {

        if (recorder != null) {

            recorder.release();
            recorder = null;
        }

        if (timer != null) {

            timer.cancel();
            timer = null;
        }
    }

    public void prepareRecording() {

        mConversationActivity.onVoiceRecorderAction();

        // A new recorder is created only when none exists or the current one has no recorded
        // length; otherwise the existing take is kept and only the state change is reported.
        if (recorder == null || recorder.getDuration() == 0) {
            startRecorder();

            mResumeButton.setVisibility(VISIBLE);
            mCancelButton.setVisibility(VISIBLE);
            mRecordButton.setVisibility(INVISIBLE);
            mDeleteButton.setAlpha(1.0f);
        }

        mConversationActivity.onVoiceRecordStateChanged();
    }

    /**
     * Suspends rather than pauses; a missing recorder is ignored.
     */
    public void pauseRecorder() {

        if (recorder == null) {
            return;
        }

        recorder.suspend();
    }

    //
    // Recorder Methods
    //

    @Override
    public void onPlaybackStarted() {

    }

    /**
     * Drops the timer, shows the full length in seconds, puts play back in place of pause and
     * rewinds the track to its start.
     */
    @Override
    public void onPlaybackCompleted() {

        if (timer != null) {

            timer.cancel();
            timer = null;
        }

        if (recorder != null) {

            durationText.setText(formatDuration(recorder.getDuration() / 1000));
        }

        mPauseButton.setVisibility(INVISIBLE);
        mPlayButton.setVisibility(VISIBLE);
        scrollView.scrollTo(0, 0);
    }

    /**
     * Shows a short toast, reports the mapped error code and clears the activity's recording flag.
     * It then releases the recorder and tells the activity the recording was cancelled, without
     * resetting this view's buttons.
     */
    @Override
    public void onRecordError(VoiceRecorder.ErrorCode code, String file, Exception exception) {

        String message = mConversationActivity.getString(app.resources.ResourceIds2.audioLabel) + " " + mConversationActivity.getString(app.resources.ResourceIds2.recordFailed);
        Toast.makeText(mConversationActivity, message, Toast.LENGTH_SHORT).show();

        mConversationActivity.getAppContext().reportEvent(AnalyticsEvent.AUDIO_RECORD_ERROR, ErrorCodes.toErrorCode(code));

        mConversationActivity.setVoiceRecording(false);

        releaseRecorder();
        mConversationActivity.onVoiceRecordCancel();
    }

    /**
     * The recorder is released before the file is handed over. A null file clears the recording
     * flag but sends nothing.
     */
    @Override
    public void onRecordCompleted(File file) {

        releaseRecorder();

        mConversationActivity.setVoiceRecording(false);

        if (file == null) {
            return;
        }

        mConversationActivity.sendVoiceRecord(file);
    }

    @Override
    public void onRecordPaused() {

    }

    @Override
    public void onRecordStarted() {

        mConversationActivity.setVoiceRecording(true);
    }

    @Override
    public void onRecordProgress(long duration, int volume) {

        updateProgress(duration, volume);
    }

    public boolean isRecording() {

        return recorder != null && recorder.isActive();
    }

    /**
     * Sizes the buttons and container for a button size in pixels. Each leading margin is a
     * fraction of the display width: (0.1653 * width - size) / 2 / width, e.g. width 1000 and size
     * 120 give 0.02265. In RTL it goes on the right and end margins; otherwise it goes on the left
     * and start margins.
     */
    public void setRecordSize(int size) {

        int width = DesignConstants.DISPLAY_WIDTH;

        float offset = (float) ((width * 0.1653f - (float) size) * 0.5 / width);

        LayoutParams layoutParams = (LayoutParams) mCancelButton.getLayoutParams();
        if (ClipboardUtils.isLayoutRtl()) {
            layoutParams.getPercentLayoutInfo().rightMarginPercent = offset;
            layoutParams.getPercentLayoutInfo().endMarginPercent = offset;
        } else {
            layoutParams.getPercentLayoutInfo().leftMarginPercent = offset;
            layoutParams.getPercentLayoutInfo().startMarginPercent = offset;
        }
        mCancelButton.getLayoutParams().height = size;

        layoutParams = (LayoutParams) mRecordButton.getLayoutParams();
        if (ClipboardUtils.isLayoutRtl()) {
            layoutParams.getPercentLayoutInfo().rightMarginPercent = offset;
            layoutParams.getPercentLayoutInfo().endMarginPercent = offset;
        } else {
            layoutParams.getPercentLayoutInfo().leftMarginPercent = offset;
            layoutParams.getPercentLayoutInfo().startMarginPercent = offset;
        }
        mRecordButton.getLayoutParams().height = size;

        layoutParams = (LayoutParams) mResumeButton.getLayoutParams();
        if (ClipboardUtils.isLayoutRtl()) {
            layoutParams.getPercentLayoutInfo().rightMarginPercent = offset;
            layoutParams.getPercentLayoutInfo().endMarginPercent = offset;
        } else {
            layoutParams.getPercentLayoutInfo().leftMarginPercent = offset;
            layoutParams.getPercentLayoutInfo().startMarginPercent = offset;
        }
        mResumeButton.getLayoutParams().height = size;

        layoutParams = (LayoutParams)mRecordContainer.getLayoutParams();
        if (ClipboardUtils.isLayoutRtl()) {
            layoutParams.getPercentLayoutInfo().rightMarginPercent = offset;
            layoutParams.getPercentLayoutInfo().endMarginPercent = offset;
        } else {
            layoutParams.getPercentLayoutInfo().leftMarginPercent = offset;
            layoutParams.getPercentLayoutInfo().startMarginPercent = offset;
        }

        // The container takes the width left by the buttons and their margins.
        width = DesignConstants.DISPLAY_WIDTH;
        ViewGroup.LayoutParams viewParams = mRecordContainer.getLayoutParams();
        viewParams.height = size;
        // With width 1000, size 120 and offset 0.02265 this gives 1000 - (165.3 + 240 + 67.95) =
        // 526 pixels.
        viewParams.width = (int) (width - (width * 0.1653f + size * 2 + width * offset * 3.0f));

        float radius = size * 0.5f;
        // Four corners, each with an x and y radius of half the size, so the ends are fully
        // rounded.
        float[] outerRadius = new float[] { radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        shapeDrawable.getPaint().setColor(DesignConstants.accentColor());
        mRecordContainer.setBackground(shapeDrawable);

        viewParams = mDeleteButton.getLayoutParams();
        viewParams.height = size;
        viewParams.width = size;

        viewParams = findViewById(ResourceIds.recordFrame).getLayoutParams();
        viewParams.height = size;
        viewParams.width = size;

        View view = findViewById(ResourceIds.recordIndicator);
        viewParams = view.getLayoutParams();
        viewParams.height = size;
        viewParams.width = size;

        // The indicator gets its own drawable with the same radii and color rather than sharing
        // the container's.
        shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        shapeDrawable.getPaint().setColor(DesignConstants.accentColor());
        view.setBackground(shapeDrawable);
    }
}
