/*
 * Holds descriptive data for an audio or video item and passes it between components as a
 * Parcelable. The general constructor leaves artist and album null, while the music constructor
 * fixes the type to AUDIO and the mime type to null; both delegate to the private constructor.
 * writeToParcel and the Parcel constructor handle the same fields in the same order and leave out
 * the thumbnail bitmap.
 */
package org.evroren.twinme.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MediaMetaData implements Parcelable {
    @NonNull
    public final MediaType type;
    @Nullable
    public final String name;
    @Nullable
    public final String mimeType;
    /**
     * The only non-final field, so a thumbnail can be attached later, for instance to a copy
     * rebuilt from a Parcel, which arrives with null.
     */
    @Nullable
    public Bitmap thumbnail;
    public final long duration;
    @Nullable
    public final String path;
    @Nullable
    public final Uri uri;
    /**
     * The artist and the album of a music track.
     */
    @Nullable
    public final String artist;
    @Nullable
    public final String album;

    public enum MediaType {
        AUDIO,
        VIDEO
    }

    public MediaMetaData(@NonNull MediaType type, @Nullable String name, @Nullable String mimeType, @Nullable String path,
                         @Nullable Bitmap thumbnail, long duration, @Nullable Uri uri) {

        this(type, name, mimeType, path, thumbnail, duration, uri, null, null);
    }

    /**
     * A music track: its title is its name, the thumbnail its artwork and the uri that of the artwork.
     */
    public MediaMetaData(@Nullable String title, @Nullable String artist, @Nullable String album, @Nullable String path,
                         @Nullable Bitmap artwork, long duration, @Nullable Uri artworkUri) {

        this(MediaType.AUDIO, title, null, path, artwork, duration, artworkUri, artist, album);
    }

    private MediaMetaData(@NonNull MediaType type, @Nullable String name, @Nullable String mimeType, @Nullable String path,
                          @Nullable Bitmap thumbnail, long duration, @Nullable Uri uri, @Nullable String artist, @Nullable String album) {

        this.artist = artist;
        this.album = album;
        this.type = type;
        this.name = name;
        this.mimeType = mimeType;
        this.path = path;
        this.thumbnail = thumbnail;
        this.duration = duration;
        this.uri = uri;
    }

    // What follows is code for Parcelable.
    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writing order must match the Parcel constructor: type, name, mimeType, path, uri,
        // duration, artist, album. VIDEO is 1 and AUDIO is 0.
        parcel.writeInt(this.type == MediaType.VIDEO ? 1: 0);
        parcel.writeString(this.name);
        parcel.writeString(this.mimeType);
        parcel.writeString(this.path);
        // The Uri is flattened to its string form, and null is still written when it is absent so
        // the reader consumes exactly one string here.
        if (this.uri != null) {
            parcel.writeString(this.uri.toString());
        } else {
            parcel.writeString(null);
        }
        parcel.writeLong(this.duration);
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
    }

    /**
     * Android calls this creator to rebuild single instances and arrays on the receiving side.
     */
    public static final Parcelable.Creator<MediaMetaData> CREATOR
            = new Parcelable.Creator<MediaMetaData>() {
        @Override
        public MediaMetaData createFromParcel(Parcel in) {
            return new MediaMetaData(in);
        }

        @Override
        public MediaMetaData[] newArray(int size) {
            return new MediaMetaData[size];
        }
    };

    protected MediaMetaData(Parcel in) {
        // Any value other than 1 yields AUDIO, so 0 and unexpected values both map to AUDIO.
        if (in.readInt() == 1) {
            this.type = MediaType.VIDEO;
        } else {
            this.type = MediaType.AUDIO;
        }
        this.name = in.readString();
        this.mimeType = in.readString();
        this.path = in.readString();
        // The bitmap never travels through the Parcel, so restored copies always start without a
        // thumbnail.
        this.thumbnail = null;
        String uri = in.readString();
        if (uri != null) {
            this.uri = Uri.parse(uri);
        } else {
            this.uri = null;
        }
        this.duration = in.readLong();
        this.artist = in.readString();
        this.album = in.readString();
    }
}
