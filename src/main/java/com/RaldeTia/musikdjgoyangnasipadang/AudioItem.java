/*
 * Holds one track's text fields, its uri and its Source, and moves between components as a
 * Parcelable. Two items count as the same track when both uris are non-null and equal, whatever
 * their other fields. The Source decides how AudioService opens the uri and whether the track is
 * shown with its address or may be cached.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable only (not Serializable, which would make putExtra ambiguous).
 */
public class AudioItem implements Parcelable {
    /**
     * Kind of track; the values of the Audio2862NN_track_types arrays are these names.
     */
    public enum Source {
        ASSET, FILE, REMOTE, LIVE, PLAYLIST;

        /** A live SHOUTcast/Icecast stream: no tags, no caching, no ringtone. */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title, artist, album, year, description;
    public String uri;
    public Source source;

    AudioItem() {
    }

    AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** Shared sentinel; its null uri matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False when a is null; a null b or a null uri also gives false through isSameAs. Example:
     * items with the same uri x but titles A and B are the same track.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** The uri is a web address worth showing in now-playing and share texts. */
    public boolean showsUrl() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /** The uri is relative to the assets folder Playlist.folder. */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isCacheable() {
        // Only REMOTE tracks qualify; LIVE is left out here even though showsUrl treats it as a
        // web address.
        return source == Source.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in the same order,
        // so adding a field means changing both.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        // The source travels as its enum name, with null kept as null.
        out.writeString(source == null ? null : source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            final String source = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a Source constant.
            item.source = source == null ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
