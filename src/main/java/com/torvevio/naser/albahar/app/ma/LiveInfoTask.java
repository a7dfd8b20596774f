/*
 * Passing a null Callback to InfoTask makes onPostExecute do nothing, so results reach
 * playlistCallback directly from PlaylistLoader, and doInBackground always returns null. Only the
 * first URL is loaded.
 */
package com.torvevio.naser.albahar.app.ma;

/**
 * Loads a live stream's statistics with PlaylistLoader on its worker thread. The callback hears
 * the result there, unless the task was cancelled; after an error it also gets the empty result,
 * so the track info still opens.
 */
public class LiveInfoTask extends InfoTask<String> {

    private final PlaylistLoader.PlaylistCallback playlistCallback;

    public LiveInfoTask(PlaylistLoader.PlaylistCallback playlistCallback) {
        super(null);
        this.playlistCallback = playlistCallback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        new PlaylistLoader(new PlaylistLoader.PlaylistCallback() {
            @Override
            public void onLoaded(LoadedPlaylist playlist) {
                // The cancel check runs when each callback fires, so a task cancelled after
                // loading began drops its result.
                if (!isCancelled()) {
                    playlistCallback.onLoaded(playlist);
                }
            }

            @Override
            public void onError(String response, int errorCode) {
                if (!isCancelled()) {
                    playlistCallback.onError(response, errorCode);
                    // After onError comes onLoaded with the shared LoadedPlaylist.empty(), which a
                    // receiver can tell apart by identity.
                    playlistCallback.onLoaded(LoadedPlaylist.empty());
                }
            }
        }).load(urls[0]);
        return null;
    }
}
