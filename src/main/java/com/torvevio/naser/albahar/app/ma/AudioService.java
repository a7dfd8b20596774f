/*
 * Owns one MediaPlayer at a time and drives it from intent actions sent to onStartCommand or from
 * calls through its LocalBinder. play chooses the data source, moves to Preparing and calls
 * prepareAsync. onPrepared starts playback, onCompletion asks the Playlist how to advance, and
 * onError or a setup failure stops with an ERROR broadcast. Every state change is mirrored into
 * the playlist and broadcast to the app's own receivers with the player type. The service binds
 * AudioCacheService on creation so cached copies of remote tracks can be found.
 */
package com.torvevio.naser.albahar.app.ma;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer and reports its state as broadcasts. An asset plays from the
 * playlist's folder, a remote file from the audio cache when it holds the file and else from its
 * URL, a live stream from its URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The track that a START with autoplay on begins with.
     */
    int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean autoplay;
    /**
     * Taken from the PLAYER_TYPE extra of each command, keeping the last value when the extra is
     * absent, and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private AudioCacheService audioCacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof LocalBinder) {
                // Until this connection arrives, or after it drops, play finds no cache and opens
                // tracks from their source.
                audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);

        if (action == null) {
            // START_NOT_STICKY asks the system not to restart the service with a null intent after
            // it is killed.
            return START_NOT_STICKY;
        }

        playerType = intent.getIntExtra("com.torvevio.naser.albahar.app.ma.extra.PLAYER_TYPE", playerType);

        if ("com.torvevio.naser.albahar.app.ma.audio.action.START".equals(action)) {
            // START only begins playback when autoplay is on and nothing is playing, so repeated
            // STARTs do not restart a track.
            if (autoplay && state == PlaybackState.Stopped) {
                play(startIndex);
            }
        } else if (getPlayAction().equals(action)) {
            // Without a TRACK_INDEX extra, the play request falls back to startIndex.
            play(intent.getIntExtra("com.torvevio.naser.albahar.app.ma.extra.TRACK_INDEX", startIndex));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Next and previous only play when advance or previous returns true; otherwise the
            // command is ignored.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        }

        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.torvevio.naser.albahar.app.ma.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.torvevio.naser.albahar.app.ma.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.torvevio.naser.albahar.app.ma.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.torvevio.naser.albahar.app.ma.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.torvevio.naser.albahar.app.ma.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * Loaded means prepared: playing or paused.
     */
    public boolean isLoaded() {
        // A Preparing player is not loaded, so position, duration and seeking wait until
        // onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * True while the track comes from the network rather than a file on the device.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title; the no_track label when there is none.
     */
    public String getTitle() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }

        return getString(R.string.no_track);
    }

    /**
     * In milliseconds; -1 when nothing is loaded.
     */
    public int getPosition() {
        return (isLoaded() ? player.getCurrentPosition() : -1);
    }

    /**
     * In milliseconds; -1 when nothing is loaded or the length is unknown, as for a live stream.
     */
    public int getDuration() {
        int duration = (isLoaded() ? player.getDuration() : -1);
        // Any value of zero or below maps to -1.
        return (duration > 0 ? duration : -1);
    }

    public void seekTo(int millis) {
        if (isLoaded()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            Intent intent = broadcastIntent("com.torvevio.naser.albahar.app.ma.broadcast.POSITION_CHANGED");
            intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF and setting it is ignored.
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    /**
     * Plays the track at index. The paused current track resumes instead of starting over.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isPlayable(index)) {
            return;
        }

        AudioItem item = playlist.itemAt(index);

        // Identity, not equals, decides the resume case: only the same AudioItem instance that is
        // paused restarts without being prepared again.
        if (state == PlaybackState.Paused && player != null && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The old player is released before the new one exists, so its late callbacks fail the mp
        // == player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            // A cache hit only counts when its file still exists; otherwise the track falls
            // through to its asset or URL.
            String cachedPath = (audioCacheService != null && audioCacheService.isCached(item.url) ?
                    audioCacheService.getItemPath(item.url) : null);

            if (cachedPath != null && new File(cachedPath).exists()) {
                streaming = false;
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                streaming = false;
                String path = item.url;

                // An asset path is relative to the playlist's folder, so folder "music" and url
                // "a.mp3" open "music/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }

                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }

            // TRACK_CHANGED, the title and Preparing go out before prepareAsync, and onPrepared
            // later moves to Playing.
            sendBroadcast(broadcastIntent("com.torvevio.naser.albahar.app.ma.broadcast.TRACK_CHANGED"));
            sendNowPlayingText(item.title);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // The index and currentItem were already updated, so a failed track stays current
            // while the service is Stopped.
            fail(e.getMessage());
        }
    }

    private void pause() {
        // Pause is ignored while Preparing, Stopped or already Paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Stop clears the now-playing text, unlike fail, which leaves the last title shown.
        sendNowPlayingText("");
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player may start, so a prepare that finishes after another track was
        // chosen is ignored.
        if (mp == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Moves on as the repeat and shuffle modes say, or stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }

        // When advance returns false the list is done, and the service stops and clears the
        // now-playing text.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            if (playlist.currentItem() == currentItem) {
                // Repeating one track: the same player starts over.
                player.seekTo(0);
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(playlist.currentIndex());
            }
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play the track (" + what + ", " + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not then call onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcastIntent("com.torvevio.naser.albahar.app.ma.broadcast.ERROR");
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null) {
            // The playlist carries the state too, so holders of the playlist see it without
            // listening for broadcasts.
            playlist.playbackState = newState;
        }

        Intent intent = broadcastIntent("com.torvevio.naser.albahar.app.ma.broadcast.STATE_CHANGED");
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.STATE", newState.name());
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = broadcastIntent("com.torvevio.naser.albahar.app.ma.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.NOW_PLAYING_TEXT", text);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast is limited to this app's package and carries the default category.
        intent.setPackage(getPackageName());
        return intent;
    }
}
