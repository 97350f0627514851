/*
 * Callback contract through which call code reports a call's creation with its media player event,
 * its status and descriptor updates, errors, removal with an event type, its end, and the list of
 * loaded calls.
 */
package call;

import androidx.annotation.NonNull;

import java.util.List;

import stream.MediaPlayerEvent;

import org.evroren.evroren.ConversationService;
import org.evroren.twinme.calls.Call;

public interface CallListener {
    void onCallCreated(@NonNull Call call, MediaPlayerEvent player);

    void onCallStatusUpdated(@NonNull Call call, ConversationService.DescriptorRef descriptorRef);

    void onCallRemoved(@NonNull Call call, @NonNull CallEventType type);

    void onCallError(@NonNull Call call, ConversationService.ErrorInfo errorInfo);

    void onCallsLoaded(@NonNull List calls);

    void onCallUpdated(@NonNull Call call, ConversationService.Descriptor descriptor);

    void onCallEnded(@NonNull Call call);
}
