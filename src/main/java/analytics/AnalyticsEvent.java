package analytics;

/**
 * The events that the application reports to its analytics (AvatarLoader.reportEvent).
 */
public enum AnalyticsEvent {
    AUDIO_RECORD_ERROR
}
