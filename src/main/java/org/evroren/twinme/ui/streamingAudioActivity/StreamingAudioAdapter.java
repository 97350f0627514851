/*
 * Feeds the audio rows to the list. It shows whatever list the activity last passed in, marks the
 * item equal to the current selection and reports taps as positions through a listener. Each
 * change of list or selection triggers a full refresh, so every visible row is bound again with
 * its current position and selection state.
 */
package org.evroren.twinme.ui.streamingAudioActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import media.AudioItem;

import java.util.ArrayList;
import java.util.List;

import app.resources.PrimaryResourceIds;

import app.style.DesignConstants;

public class StreamingAudioAdapter extends RecyclerView.Adapter {

    /**
     * Same height formula as the holder, applied to each newly inflated row.
     */
    protected static final int itemHeight = (int) (DesignConstants.heightScale * 252.0f);

    public interface OnItemClickListener {

        void onItemSelected(int position);
    }

    private final StreamingAudioActivity activity;
    /**
     * Starts empty, so getItemCount is 0 before the first setAudios.
     */
    private List audios = new ArrayList<>();

    private final StreamingAudioAdapter.OnItemClickListener itemClickListener;

    @Nullable
    private AudioItem selectedAudio;

    StreamingAudioAdapter(StreamingAudioActivity activity, OnItemClickListener itemClickListener) {

        this.activity = activity;

        // Stable ids are off, so getItemId is not used to match rows across refreshes.
        setHasStableIds(false);
        this.itemClickListener = itemClickListener;
    }

    //
    // Override RecyclerView.Adapter Methods
    //

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder viewHolder) {

        // A recycled holder that still has a position is bound again to the item at that position,
        // with a new tap listener.
        int index = viewHolder.getBindingAdapterPosition();
        if (index != RecyclerView.NO_POSITION) {
            AudioViewHolder audioViewHolder = (AudioViewHolder) viewHolder;
            audioViewHolder.itemView.setOnClickListener(view -> itemClickListener.onItemSelected(index));

            AudioItem audio = (AudioItem) this.audios.get(index);
            audioViewHolder.bind(audio, audio.equals(selectedAudio));
        }
    }

    void setAudios(List audios) {

        // Keeps the caller's list itself rather than a copy, so the caller's later edits show
        // after the next notification.
        this.audios = audios;

        notifyDataSetChanged();
    }

    public void setSelectedAudio(AudioItem selectedAudio) {

        this.selectedAudio = selectedAudio;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return audios.size();
    }

    @Override
    public long getItemId(int position) {

        return ((AudioItem) audios.get(position)).getId();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int index) {

        AudioViewHolder audioViewHolder = (AudioViewHolder) viewHolder;
        // The listener captures the position at bind time; full refreshes bind visible rows again,
        // so the captured index stays current.
        audioViewHolder.itemView.setOnClickListener(view -> itemClickListener.onItemSelected(index));
        AudioItem audio = (AudioItem) this.audios.get(index);
        audioViewHolder.bind(audio, audio.equals(selectedAudio));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = activity.getLayoutInflater().inflate(PrimaryResourceIds.streamingAudioItem, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = itemHeight;
        view.setLayoutParams(layoutParams);

        return new AudioViewHolder(view);
    }
}
