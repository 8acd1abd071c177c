/*
 * Holds an ordered track list with a cursor into it, plus its shuffle and repeat settings, and
 * moves the cursor for previous and next. PlaylistBuilder makes a list from a screen's resource
 * arrays. It fetches any remote playlist entry over HTTP and splices its tracks in place, then
 * build() copies the gathered items into a new Playlist and shuffles it when SHUFFLE is set.
 * PlaylistStorage writes a list to a JSON file in app-private storage and reads it back, recording
 * the save time. The builder's fetch can be cancelled from another thread through its volatile
 * fields, while a Playlist itself has no locking.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current track) and its shuffle and repeat modes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL }

    public enum PlaylistOrigin { AUTOMATIC }

    /** Id of the list (the builder's path); name, folder and the other texts may be null. */
    public String id, name, folder, description, metadata, extras, author;
    /**
     * Read by shuffle(), which only reorders when this is SHUFFLE; build() copies the builder's
     * value in before calling it.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped; nothing in this class changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Owned by this list: the builder hands over a fresh copy, and shuffle() reorders it in place,
     * so cursor indexes refer to the current order.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and itemAt turns an
     * out-of-range one into null.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Kept for the screens' call before they compare lists; there is nothing to prepare. */
    public static void init() {
    }

    /**
     * True when the types array holds a remote playlist entry, whose tracks come from EXPAND. The
     * types alone decide; the screens pass their files array too.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Compares each entry with the enum constant's name, so the array must hold the exact text
        // PLAYLIST; the first match ends the scan.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Source.PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist p) {
        // Identity rests on the id alone, the builder's path; two null ids count as equal under
        // TextUtils.equals.
        return p != null && TextUtils.equals(id, p.id);
    }

    /** Same list with the same tracks in the same order and the same current track. */
    public boolean sameAs(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        final Playlist p = (Playlist) o;
        // Cheapest checks first: the id, then the cursor, then the per-track URI walk in
        // hasSameOrder.
        return isSamePlaylist(p) && currentIndex == p.currentIndex && hasSameOrder(p);
    }

    public boolean hasSameOrder(Playlist p) {
        // Different sizes can never match, and equal sizes keep getUri inside both lists' ranges
        // in the loop below.
        if (p == null || p.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares by URI only, so two tracks with equal URIs but different titles still count
            // as the same.
            if (!TextUtils.equals(getUri(i), p.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        // With the cursor at -1 or past the end this yields null rather than throwing.
        return itemAt(currentIndex);
    }

    /** Null for an invalid index. */
    public AudioItem itemAt(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        // Expects a valid index, since itemAt returns null outside the range.
        return itemAt(i).uri;
    }

    public int indexOf(AudioItem item) {
        // Uses AudioItem's equals through List.indexOf, unlike the overload below, which compares
        // uri texts.
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        // First match wins, so with duplicate URIs the earliest index is returned; -1 when none
        // matches.
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public void setCurrentIndex(int i) {
        // No range check here; a later itemAt or getCurrentItem gives null for an out-of-range
        // value.
        currentIndex = i;
    }

    /** In SHUFFLE mode, reorders the tracks at random with the current track moved to the front. */
    public void shuffle() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Taken before the shuffle so that the same item can be found again afterwards.
            final AudioItem current = getCurrentItem();
            Collections.shuffle(items);
            if (current != null) {
                // Swapping the first equal item into slot 0 keeps the playing track current while
                // the rest stay random. Example: current C in [A,B,C] shuffled to [B,C,A] becomes
                // [C,B,A] with cursor 0.
                Collections.swap(items, 0, items.indexOf(current));
                currentIndex = 0;
            }
        }
    }

    /** Back one track; from the first to the last unless repeat is OFF. */
    public void previous() {
        // From index 3 this gives 2; at 0 or -1 the else branch runs instead.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            // With repeat OFF the cursor stays on, or moves to, the first track; otherwise it
            // wraps, e.g. 0 in a five-track list becomes 4. An empty list leaves the cursor
            // untouched.
            currentIndex = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
    }

    /**
     * On one track; from the last to the first unless repeat is OFF, where it stays on the last.
     * A manual advance leaves a repeated single track, so ONE_TRACK moves on like ALL_TRACKS.
     */
    public void advance(AdvanceReason reason) {
        // In a five-track list, 2 becomes 3 and -1 becomes 0; at 4 the cursor is already on the
        // last track.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode != RepeatMode.OFF) {
            // Wraps to the first track for both ONE_TRACK and ALL_TRACKS.
            currentIndex = 0;
        }
    }

    /**
     * Builds a list: in a screen from its resource arrays, in a playlist manager as the expansion
     * of a skeleton list, where each remote playlist entry is fetched and replaced by its tracks.
     */
    static class PlaylistBuilder {
        /**
         * PENDING until addTracks starts, RUNNING during it, DONE once it returns, including after
         * a caught IOException.
         */
        private enum Phase { PENDING, RUNNING, DONE }

        /**
         * Becomes the list's id, and its part before the last slash becomes the folder in build().
         */
        String path;
        PlaylistOrigin origin;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String description, metadata, extras, author;

        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile Phase phase = Phase.PENDING;
        /**
         * Volatile because cancel() sets cancelled from another thread while addTracks reads it
         * between entries and between lines; failed records an unreadable remote list.
         */
        private volatile boolean cancelled, failed;
        /**
         * Holds a value only while a remote fetch is open, so cancel() can disconnect it from
         * another thread.
         */
        private volatile HttpURLConnection connection;

        PlaylistBuilder(Context context) {
            this(null, null);
        }

        PlaylistBuilder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            final Resources res = context.getResources();
            // The four arrays are parallel: entry i of each describes the same track, and the
            // files array sets the count.
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Runs on the caller's thread; a PLAYLIST entry is fetched over the network. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            phase = Phase.RUNNING;
            try {
                // Checks cancelled before each entry, so a cancel stops the loop once the current
                // entry finishes or its fetch breaks off.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // valueOf throws IllegalArgumentException for a type text that names no
                    // constant; that RuntimeException reaches the caller unless the builder was
                    // cancelled.
                    final AudioItem.Source source = AudioItem.Source.valueOf(types[i]);
                    if (source == AudioItem.Source.PLAYLIST) {
                        // Every fetched track takes this entry's description; the entry's own
                        // title is not passed on.
                        addRemoteTracks(files[i], descriptions[i]);
                    } else {
                        // Tracks keep array order, with remote tracks spliced in at their entry's
                        // position.
                        items.add(new AudioItem(source, files[i], titles[i], descriptions[i]));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Makes build() return null, so the tracks added before the failure never reach a
                // Playlist.
                failed = true;
            } catch (RuntimeException e) {
                // cancel() disconnecting under a blocked read can surface inside HttpURLConnection.
                if (!cancelled) {
                    throw e;
                }
            }
            // Also reached after a caught IOException or a swallowed exception on cancel, so
            // isRunning turns false on every path that returns.
            phase = Phase.DONE;
            return this;
        }

        /** An m3u list: one track URL a line; an #EXTINF line gives the next track's title. */
        private void addRemoteTracks(String playlistUrl, String description) throws IOException {
            final URL base = new URL(playlistUrl);
            // openConnection does not connect yet; publishing the connection before getInputStream
            // lets a cancel during the blocking read disconnect it.
            final HttpURLConnection c = (HttpURLConnection) base.openConnection();
            connection = c;
            try {
                // cancel() may have run before the connection was published.
                if (cancelled) {
                    // Returning here still runs the finally block, which disconnects.
                    return;
                }
                // Decodes the body as UTF-8 regardless of any charset the server sends.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                // cancelled is checked before each line, so a cancel between lines ends the read
                // even while the connection is open.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Keeps the text after the first comma, e.g. "#EXTINF:-1,Remote tone 1"
                        // gives "Remote tone 1"; with no comma indexOf is -1 and the whole line is
                        // kept.
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines resolve against the playlist's own URL, so "track1.wav"
                        // lands in the playlist's folder; absolute lines are kept as they are.
                        final String uri = new URL(base, line).toString();
                        // A track with no #EXTINF line before it shows its URI as the title.
                        items.add(new AudioItem(AudioItem.Source.REMOTE, uri, title != null ? title : uri, description));
                        // Resetting makes each title apply to the next track line only.
                        title = null;
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not reach a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /** Null when cancelled or when a remote playlist could not be read. */
        Playlist build() {
            // A cancelled or failed build yields no list at all, never a partial one.
            if (cancelled || failed) {
                return null;
            }
            // Copies the items so that the Playlist's shuffle and the builder's list stay
            // separate.
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = path;
            playlist.name = name;
            // Bundled tracks of a list "AudioNN/playlist_…" live in assets/AudioNN/.
            playlist.folder = path != null && path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : null;
            playlist.description = description;
            playlist.metadata = metadata;
            playlist.extras = extras;
            playlist.author = author;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Runs after shuffleMode is copied in, so a SHUFFLE list comes out reordered; with no
            // current track yet the cursor stays -1.
            playlist.shuffle();
            return playlist;
        }

        boolean isPending() {
            // A cancel before or during the run makes both isPending and isRunning false.
            return phase == Phase.PENDING && !cancelled;
        }

        boolean isRunning() {
            return phase == Phase.RUNNING && !cancelled;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** Safe from another thread: ends a running fetch by closing its connection. */
        void cancel() {
            // Set before connection is read, while the fetch publishes connection before reading
            // the flag, so one side always sees the other and the fetch stops.
            cancelled = true;
            // Read once into a local because the fetch thread may clear the field at any moment.
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** Reads or writes a list as JSON in a file of the app's private storage. */
    static class PlaylistStorage {
        enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can poll isRunning or hasFailed while load or save runs.
         */
        volatile StorageState state = StorageState.PENDING;
        /** When the file was saved, epoch ms. */
        long timestamp;
        /**
         * Set by the constructor for save, or by a successful load; readPlaylist returns it.
         */
        private Playlist playlist;

        PlaylistStorage() {
        }

        PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        void load(Context context, String file) throws IOException {
            state = StorageState.RUNNING;
            try {
                // Opens from the app's private files directory; a missing file throws
                // FileNotFoundException, an IOException, and leaves the state FAILED.
                final InputStream in = context.openFileInput(file);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    int n;
                    // Copies in 8192-byte chunks until read reports the end of the stream.
                    while ((n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Decodes as UTF-8, the encoding save writes.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // tracks, source, uri, shuffleMode, repeatMode and timestamp are required: a
                // missing one throws JSONException, which becomes an IOException with state
                // FAILED.
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject t = tracks.getJSONObject(i);
                    // An unknown source name throws IllegalArgumentException from valueOf, caught
                    // and wrapped like a JSON error.
                    items.add(new AudioItem(AudioItem.Source.valueOf(t.getString("source")), t.getString("uri"),
                            t.optString("title", null), t.optString("description", null)));
                }
                final Playlist p = new Playlist(items);
                // JSONObject.put with a null value removes the key, so texts that save wrote as
                // null are absent, and optString's null fallback restores them as null.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.description = json.optString("description", null);
                p.metadata = json.optString("metadata", null);
                p.extras = json.optString("extras", null);
                p.author = json.optString("author", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failed load leaves the earlier
                // list in place.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = StorageState.FAILED;
                // Wraps parse errors so that callers see a single IOException type for every
                // failure.
                throw new IOException(e);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
            // Only a state still RUNNING becomes DONE; one changed during the load is left as it
            // is.
            if (state == StorageState.RUNNING) {
                state = StorageState.DONE;
            }
        }

        /** The list read by load. */
        Playlist readPlaylist(Context context) throws IOException {
            return playlist;
        }

        void save(Context context, String file) throws IOException {
            state = StorageState.RUNNING;
            try {
                final JSONArray tracks = new JSONArray();
                // Needs a list, set by the constructor or by an earlier load.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("source", item.source.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description));
                }
                // The save time goes into both the field and the file, so a later load reports the
                // same value.
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("metadata", playlist.metadata).put("extras", playlist.extras)
                        .put("author", playlist.author).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("timestamp", timestamp)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
            // Reached only when every step succeeded; each exception path above has already set
            // FAILED.
            state = StorageState.DONE;
        }

        boolean isPending() {
            return state == StorageState.PENDING;
        }

        boolean isRunning() {
            return state == StorageState.RUNNING;
        }

        boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /** True after a load or save that broke off; false after a normal load. */
        boolean hasFailed() {
            return state == StorageState.FAILED;
        }
    }
}
