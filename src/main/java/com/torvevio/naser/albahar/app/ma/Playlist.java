/*
 * Holds a screen's tracks with the current index, the repeat and shuffle modes and a shuffle
 * order, and walks them with advance and previous through order(), which is either the shuffle
 * order or the list order. Builder makes a playlist from the bundled arrays, and PlaylistExpander
 * fills a Builder from a template's fields with AUTOMATIC expansion. PlaylistFile writes toJson as
 * one JSON document and reads it back into json, items and shuffleOrder, which the
 * Playlist(PlaylistFile, Context) constructor then takes over. One static Random serves every
 * playlist's shuffle.
 */
package com.torvevio.naser.albahar.app.ma;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an audio screen with the current track, the shuffle order and the repeat and
 * shuffle modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { NONE, AUTOMATIC }

    /**
     * MANUAL is the user's next button; TRACK_ENDED is the end of a track, which alone repeats a
     * single track.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by every playlist and created lazily by checkInitialized, so shuffle must call that
     * first.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String description;
    public String artwork;
    public String category;
    public String author;
    public String className;
    public String folder = "";
    public Builder.Source source;
    public ExpandMode expandMode = ExpandMode.NONE;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the track indexes, null until shuffle runs or a saved order is loaded;
     * order() makes a new one when its size doesn't match the list.
     */
    public List<Integer> shuffleOrder;
    /**
     * -1 means no current track; setCurrentIndex never moves it back to -1, and advance and
     * previous only ever set it from the play order.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds a playlist that PlaylistFile.load read back.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        JSONObject json = playlistFile.json;
        // toJson's put with a null value removes the key, so a field saved as null is absent here
        // and optString falls back to null. The same holds for source, which json.has then skips.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        artwork = json.optString("artwork", null);
        category = json.optString("category", null);
        author = json.optString("author", null);
        className = json.optString("className", null);
        folder = json.optString("folder", "");
        source = (json.has("source") ? Builder.Source.valueOf(json.optString("source")) : null);
        // valueOf throws IllegalArgumentException for a name that matches no constant; a missing
        // key takes the default name.
        expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.NONE.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        items = playlistFile.items;
        shuffleOrder = playlistFile.shuffleOrder;
        // items must be assigned before this call, because the index is checked against size(); a
        // saved -1 is ignored and leaves the index at -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * Makes sure the shared random source for shuffling exists.
     */
    static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the screen keeps its playlist through a playlist manager of its own, the class named
     * after the screen's class, such as Audio247976_PlaylistManager. Such a screen loads its saved
     * copy; on a first start it finds none, expands the bundled tracks and saves them.
     */
    public static boolean hasSavedPlaylist(Context context) {
        try {
            // The runtime class of the context is used, so a subclass of a screen looks for a
            // manager named after itself.
            Class.forName(context.getClass().getName() + "_PlaylistManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Two playlists match when they are the same list of the same screen, by name, whatever their
     * tracks or current track.
     */
    public boolean matches(Playlist other) {
        // A playlist with a null name matches nothing, not even itself.
        return other != null && name != null && name.equals(other.name);
    }

    public int size() {
        return (items != null ? items.size() : 0);
    }

    public boolean isValidIndex(int index) {
        // On an empty list no index is valid, and -1 never is.
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return (item != null ? item.url : null);
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * An index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        // An invalid index leaves the previous value, so a new playlist stays at -1.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /**
     * A track can be played when it exists and has a URL.
     */
    public boolean isPlayable(int index) {
        AudioItem item = itemAt(index);
        // An empty URL counts as no URL.
        return item != null && item.url != null && item.url.length() > 0;
    }

    /**
     * Makes a new random order of all the tracks.
     */
    public void shuffle() {
        // Example: with three tracks the list [0, 1, 2] is permuted, for instance into [2, 0, 1].
        checkInitialized();
        shuffleOrder = new ArrayList<>();

        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }

        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * The play order: the shuffle order in SHUFFLE mode when it covers every track, else the list
     * order.
     */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stored order of the wrong length, such as one kept after the tracks changed, is
            // replaced here, which discards the old permutation.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }

            return shuffleOrder;
        }

        // SEQUENTIAL mode builds a new list each call, so a SEQUENTIAL playlist never changes
        // shuffleOrder.
        List<Integer> order = new ArrayList<>();

        for (int i = 0; i < size(); i++) {
            order.add(i);
        }

        return order;
    }

    /**
     * Moves to the next track of the play order and returns false when there is none to play. At
     * the end of a track ONE_TRACK stays on it; at the end of the order ALL_TRACKS and the user's
     * next go round to the start, while a track ending with repeat OFF stops there.
     */
    public boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }

        // ONE_TRACK holds only for TRACK_ENDED with a valid current track; a MANUAL next moves on
        // as usual.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK &&
                isValidIndex(currentIndex)) {
            return true;
        }

        List<Integer> order = order();
        // indexOf gives -1 for a current index of -1 or one missing from the order, so position 0,
        // the start of the order, is taken. Example: with order [2, 0, 1] and current 0, position
        // is 2 and the current track becomes 1.
        int position = order.indexOf(currentIndex) + 1;

        // Example: with order [2, 0, 1] and current 1, position 3 is past the end; TRACK_ENDED
        // with OFF returns false and keeps current 1, and any other case wraps to 2.
        if (position >= order.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }

            position = 0;
        }

        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order. At the start ALL_TRACKS goes round to the
     * end; otherwise the first track stays current.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }

        List<Integer> order = order();
        // Example: with order [2, 0, 1] and current 2, position is -1; OFF and ONE_TRACK keep 2,
        // while ALL_TRACKS goes to 1. With the list non-empty it always returns true.
        int position = order.indexOf(currentIndex) - 1;

        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0);
        }

        currentIndex = order.get(position);
        return true;
    }

    /**
     * The document holds every field the constructor and PlaylistFile.load read back. A null value
     * drops its key, so the reader's default applies. currentIndex is saved even when it is -1.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("description", description);
        json.put("artwork", artwork);
        json.put("category", category);
        json.put("author", author);
        json.put("className", className);
        json.put("folder", folder);
        json.put("source", (source != null ? source.name() : null));
        json.put("expandMode", expandMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);

        JSONArray array = new JSONArray();

        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("title", item.title);
            itemJson.put("url", item.url);
            itemJson.put("description", item.description);
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            // The source is written by name because load rebuilds it with
            // AudioItem.Source.valueOf, which throws for an unknown name.
            itemJson.put("source", item.source.name());
            array.put(itemJson);
        }

        json.put("items", array);

        if (shuffleOrder != null) {
            // shuffleOrder is saved only when it exists, so a playlist never shuffled reloads with
            // a null order.
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }

        return json;
    }

    /**
     * Builds a playlist from the bundled track arrays.
     */
    public static class Builder {

        public enum Source { RESOURCE }

        public String id;
        public String name;
        public String description;
        public String artwork;
        public String category;
        public String author;
        public String className;
        public Source source;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context isn't used, which lets PlaylistExpander pass null.
         */
        public Builder(Context context) {
        }

        /**
         * Adds one track for each file. Titles, descriptions and types are matched by index; a
         * missing title, description or type is left empty, and the type decides the source (see
         * AudioItem.Source.fromType).
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A second call replaces the tracks rather than adding to them.
            items.clear();

            // files alone sets the count: with three files and two titles, the third track's title
            // is empty and its type is null.
            for (int i = 0; i < files.length; i++) {
                String title = (titles != null && i < titles.length ? titles[i] : "");
                String description = (descriptions != null && i < descriptions.length ? descriptions[i] : "");
                String type = (types != null && i < types.length ? types[i] : null);
                items.add(new AudioItem(title, files[i], description, AudioItem.Source.fromType(type, files[i])));
            }

            return this;
        }

        /**
         * The playlist's id is its name unless one was set. The first track is current.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // Example: with no id set and name "sermons", the id is "sermons".
            playlist.id = (id != null ? id : name);
            playlist.name = name;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.author = author;
            playlist.className = className;
            playlist.source = source;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items are copied, so a later setTracks on this Builder doesn't change a playlist
            // it built.
            playlist.items = new ArrayList<>(items);
            // On an empty list index 0 is invalid, so the current index stays -1.
            playlist.setCurrentIndex(0);

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // In SHUFFLE mode the order is made here, so order() finds one that covers every
                // track.
                playlist.shuffle();
            }

            return playlist;
        }
    }

    /**
     * A playlist saved as a JSON document with the time it was written.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { NONE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile because the state can be set to CANCELLED from another thread while load runs,
         * and load reads it between tracks.
         */
        public volatile PlaylistFileState state = PlaylistFileState.NONE;
        public long timestampMillis;
        /**
         * write needs a PlaylistFile made with a playlist; the no-argument form is for loading.
         */
        private final Playlist playlist;
        JSONObject json;
        List<AudioItem> items;
        List<Integer> shuffleOrder;

        public PlaylistFile() {
            this.playlist = null;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject document = playlist.toJson();
                // The timestamp field is updated before the document is written, so it holds the
                // time of the latest write.
                timestampMillis = System.currentTimeMillis();
                document.put("timestampMillis", timestampMillis);
                // The document is written with no length prefix, so the stream holds only this
                // JSON, and load reads the file to its end.
                out.write(document.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads a saved playlist. A missing file throws FileNotFoundException; content that is
         * not a saved playlist leaves the state FAILED. A cancel while reading the tracks stops
         * there and keeps the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            // The whole file is read into memory before parsing, because JSONObject needs the full
            // text.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }

            try {
                JSONObject document = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = document.getJSONArray("items");
                List<AudioItem> loadedItems = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    // Checked before each track; a cancel returns with items, json and
                    // shuffleOrder unchanged and the state left as CANCELLED.
                    if (isCancelled()) {
                        return;
                    }

                    JSONObject itemJson = array.getJSONObject(i);
                    // url and source are required: a missing one throws JSONException, and an
                    // unknown source name throws IllegalArgumentException, both ending in FAILED.
                    // The other fields fall back to an empty string.
                    AudioItem item = new AudioItem(itemJson.optString("title", ""), itemJson.getString("url"),
                            itemJson.optString("description", ""),
                            AudioItem.Source.valueOf(itemJson.getString("source")));
                    item.artist = itemJson.optString("artist", "");
                    item.album = itemJson.optString("album", "");
                    item.year = itemJson.optString("year", "");
                    loadedItems.add(item);
                }

                // shuffleOrder is optional; without it the field is left as it was, which is null
                // on a new PlaylistFile.
                JSONArray order = document.optJSONArray("shuffleOrder");

                if (order != null) {
                    shuffleOrder = new ArrayList<>();

                    for (int i = 0; i < order.length(); i++) {
                        shuffleOrder.add(order.getInt(i));
                    }
                }

                timestampMillis = document.getLong("timestampMillis");
                // items and json are set only once every track is read and the timestamp is found,
                // because the Playlist constructor needs both.
                items = loadedItems;
                json = document;

                // A cancel that comes after the last track keeps the state CANCELLED even though
                // items and json are already set.
                if (!isCancelled()) {
                    state = PlaylistFileState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.FAILED;
            }
        }
    }

    /**
     * Builds a screen's playlist anew from its track arrays, keeping the template's id, name,
     * description, artwork, category and author.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { STARTING, ACTIVE, DONE, CANCELLED }

        /**
         * volatile because cancel may come from another thread; expand doesn't stop on a cancel
         * but leaves the state CANCELLED for the caller to check.
         */
        public volatile ExpanderState state = ExpanderState.STARTING;
        public String description;
        public String artwork;
        public String category;
        public String author;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that comes before expand keeps CANCELLED rather than turning into ACTIVE.
            if (!isCancelled()) {
                state = ExpanderState.ACTIVE;
            }

            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            builder.description = description;
            builder.artwork = artwork;
            builder.category = category;
            builder.author = author;
            builder.source = Builder.Source.RESOURCE;
            // The result is always RESOURCE and AUTOMATIC, while shuffle and repeat stay at the
            // Builder defaults, SEQUENTIAL and OFF.
            builder.expandMode = ExpandMode.AUTOMATIC;
            builder.setTracks(files, titles, descriptions, types);

            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }

            return builder;
        }
    }
}
