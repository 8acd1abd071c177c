/*
 * Maps each source URI to a CacheItem: downloaded flag, state, local path, index and player value.
 * Readers get a snapshot or one field under the lock. Setters create the record on first use
 * through itemFor, so a URI needs no separate add. The map saves itself to a DataOutputStream for
 * the cache file and to a Parcel for intents. Both write the fields in the order that readFrom and
 * CREATOR read back.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache records by source URI. The screens' background tasks and the service's main
 * thread use one map at once, so every access holds its lock; the StatusListener is called after
 * the lock is released. Public, as Parcel reads CREATOR by reflection.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    // Stands for "no map": AudioCacheService replaces it by a new map.
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this map's monitor, since HashMap is not synchronized.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * This method is not synchronized: every caller holds the lock, or, like readFrom and CREATOR,
     * owns a map no other thread has yet. A missing URI gets a fresh CacheItem, stored before it
     * is returned, so callers write into the map's own record.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        // A copy: the caller reads it while other threads change the record.
        final CacheItem copy = CacheItem.empty();
        final CacheItem item = items.get(fromUri);
        if (item != null) {
            copy.cached = item.cached;
            copy.state = item.state;
            copy.localPath = item.localPath;
            copy.index = item.index;
            copy.mediaPlayer = item.mediaPlayer;
        }
        return copy;
    }

    @Override
    public synchronized boolean containsItem(String fromUri) {
        // True for any URI a setter has touched, even one never downloaded.
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheItem.CacheState getState(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized void setIndex(String fromUri, int index) {
        itemFor(fromUri).index = index;
    }

    @Override
    public synchronized void setLocalPath(String fromUri, String toPath) {
        itemFor(fromUri).localPath = toPath;
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        itemFor(fromUri).cached = downloaded;
    }

    @Override
    public void setState(String fromUri, CacheItem.CacheState state) {
        final StatusListener listener;
        synchronized (this) {
            itemFor(fromUri).state = state;
            listener = statusListener;
        }
        // Every write notifies, even when the state is unchanged.
        if (listener != null) listener.onStatusChanged(fromUri, state);
    }

    @Override
    public void setPlayerState(String fromUri, int mediaPlayer, CacheItem.CacheState state) {
        synchronized (this) {
            // The player value is stored first, so the listener that setState then calls already
            // sees it alongside the new state.
            itemFor(fromUri).mediaPlayer = mediaPlayer;
        }
        setState(fromUri, state);
    }

    @Override
    public synchronized String getLocalPath(String fromUri) {
        final CacheItem item = items.get(fromUri);
        // Empty string, not null, for an unknown URI; getUriForPath answers a miss the same way.
        return item != null ? item.localPath : "";
    }

    @Override
    public synchronized String getUriForPath(String toPath) {
        // A linear scan over all records; with duplicate paths, the URI returned depends on
        // HashMap's iteration order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().localPath.equals(toPath)) return entry.getKey();
        }
        return "";
    }

    /**
     * nameUUIDFromBytes is MD5-based, so one URI always yields one path; getBytes uses the default
     * charset, which is UTF-8 on Android.
     */
    @Override
    public String buildLocalPath(String fromUri) {
        // A name-based UUID turns any URI into the same valid file name each time.
        return new File(getCacheDirPath(), UUID.nameUUIDFromBytes(fromUri.getBytes()).toString()).getPath();
    }

    @Override
    public String getCacheDirPath() {
        // The map has no Context: this is the directory Context.getExternalCacheDir() names on the
        // primary storage (FileDownloader asks for it, so that the system creates it).
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.RaldeTia.musikdjgoyangnasipadang/cache").getPath();
    }

    @Override
    public synchronized void setStatusListener(StatusListener statusListener) {
        // Replaces any earlier listener; null stops notifications, as setState checks for it.
        this.statusListener = statusListener;
    }

    // The cache file format (AudioCacheSaver); readFrom reads it back.
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: an int count, then per record the URI, path, flag, state name, index and player
        // value. writeUTF rejects a string over 65535 encoded bytes. States are stored by enum
        // name, so renaming a CacheState constant breaks reading older files.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.localPath);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.index);
            out.writeInt(item.mediaPlayer);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // Reads in exactly writeTo's order; a count of zero or less gives an empty map. A file
        // that ends early throws EOFException, an IOException. Example: count 2 reads two records
        // of six fields each.
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = map.itemFor(in.readUTF());
            item.localPath = in.readUTF();
            item.cached = in.readBoolean();
            // valueOf throws IllegalArgumentException, not an IOException, for a name with no
            // matching constant.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.index = in.readInt();
            item.mediaPlayer = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as writeTo, but the flag goes as 1 or 0; the listener is not written,
        // so an unparcelled map has none.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.localPath);
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.index);
            dest.writeInt(item.mediaPlayer);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int n = source.readInt(); n > 0; n--) {
                final CacheItem item = map.itemFor(source.readString());
                item.localPath = source.readString();
                item.cached = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.index = source.readInt();
                item.mediaPlayer = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
