/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. A load reads a playlist file into the static currentPlaylist.
 * An expand builds a fuller playlist from that stored one plus string-array resources, replaces
 * it, and optionally saves it. A save writes currentPlaylist to a private file. Progress is kept
 * as a PlaylistStatus both in a volatile field and in private SharedPreferences, which the static
 * helpers read from other components, while cancel intents are acted on in onStartCommand before
 * they are queued.
 */
package com.torvevio.naser.albahar.app.ma;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio247976_PlaylistManager extends IntentService {

	private static final String STATUS = "STATUS";

	/**
	 * One day: 1000*60*60*24 = 86,400,000 ms, used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Latest status of this instance; broadcastError and the not-loaded broadcast put it in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String EXTRA_FILENAME =
			"com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID =
			"com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID =
			"com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			"com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS =
			"com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.STATUS";

	public static final String ACTION_LOAD =
			"com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND =
			"com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE =
			"com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL =
			"com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.action.CANCEL";

	private static final String PREFS = 
			"com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			"com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so every later load or expand
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared with callers: loads and expands replace it, and expands and saves read it.
	 */
	private static Playlist currentPlaylist;

	public Audio247976_PlaylistManager()
	{
		super("Audio247976_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored string must match a PlaylistStatus constant
	 * name, because valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				ctx.getSharedPreferences(Audio247976_PlaylistManager.PREFS, MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains(Audio247976_PlaylistManager.STATUS)) {
				String stringStatus =
						prefs.getString(Audio247976_PlaylistManager.STATUS,
								PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(stringStatus);
			}
		}

		return status;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;

		SharedPreferences prefs =
				getSharedPreferences(Audio247976_PlaylistManager.PREFS, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(Audio247976_PlaylistManager.STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * These predicates read the persisted status rather than the field, so they work from contexts
	 * other than the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio247976_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio247976_PlaylistManager.currentPlaylist;
	}

	/**
	 * Receivers can tell which step failed from the status extra; the filename and the playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio247976_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio247976_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Audio247976_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Audio247976_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A running save is left alone; otherwise an unfinished load or save is marked CANCELLED.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING ||
				playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING)) {

			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		if (playlistExpander != null &&
				(playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.ACTIVE ||
				playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTING)) {

			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {

			PlaylistStatus error = null;

			try {
				// The clock is read before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or FAILED load that threw nothing sets no status here, leaving
				// LOADING from onHandleIntent, and returns null.
				if (!playlistFile.isCancelled() &&
						playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {

					long ageMillis = now - playlistFile.timestampMillis;

					// A maxAgeMillis of 0 or less turns off the check, and a negative age (a
					// timestamp in the future) counts as stale; with the one-day default, a file
					// stamped 25 hours earlier is 90,000,000 ms old and yields STALE with no
					// playlist.
					if (maxAgeMillis > 0 &&
							(ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}

				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other read errors, and is not
				// logged.
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}

			if (error != null) {
				setStatus(error);
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{	
		// Starts as failed, so a null playlist or a null or empty filename falls straight through
		// to ERROR_SAVING.
		boolean error = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
	
			if (playlistFile != null) {
				try {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
					DataOutputStream dos = null;
					try {
						dos = new DataOutputStream(
								new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						playlistFile.write(dos);
						playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
						error = false;
					} catch (IOException e) {
						playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
						throw e;
					} finally {
						// close still runs if flush throws, and an exception from either reaches
						// the outer catch and makes the result an error even after write
						// succeeded.
						if (dos != null) {
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						} 
					}
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		
		if (error == true) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(Audio247976_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio247976_PlaylistManager.EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so an invalid intent also passes
				// through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after the load returns and takes precedence, so a
					// playlist that did load is discarded.
					if (this.cancelled == true ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (playlist != null) {
							// broadcast results...
							if (playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction(
										Audio247976_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers that call
								// getCurrentPlaylist get this playlist.
								Audio247976_PlaylistManager.currentPlaylist = playlist;
								bintent.putExtra(Audio247976_PlaylistManager.EXTRA_FILENAME, filename);
								this.sendBroadcast(bintent);
							}
						} else {
							Intent bintent = new Intent();
							bintent.setAction(
									Audio247976_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING when the file ended FAILED without an exception.
							bintent.putExtra(Audio247976_PlaylistManager.EXTRA_STATUS, status.name());
							bintent.putExtra(Audio247976_PlaylistManager.EXTRA_FILENAME, filename);
							this.sendBroadcast(bintent);
						}
					}
				} else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever an earlier load or expand left here; if that is
				// null, the job ends in ERROR_EXPANDING with no ids.
				Playlist vanillaPlaylist = Audio247976_PlaylistManager.currentPlaylist;

				Playlist playlist = null;

				if (vanillaPlaylist != null) {
					
					final String playlistId = vanillaPlaylist.id;

					final int filesId =
							intent.getIntExtra(Audio247976_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					
					final int titlesId =
							intent.getIntExtra(Audio247976_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsId =
							intent.getIntExtra(Audio247976_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesId =
							intent.getIntExtra(Audio247976_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename =
							intent.getStringExtra(Audio247976_PlaylistManager.EXTRA_FILENAME);

					// A null filename passes the empty-string test, and savePlaylist then ends in
					// ERROR_SAVING.
					boolean saveAfterExpanding =
								!"".equals(filename) &&
								intent.getBooleanExtra(
										Audio247976_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
										false);
					
					if (cancelled == true) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, vanillaPlaylist.id);
						
					} else if (vanillaPlaylist != null) {

						Resources resources = getResources();

						if (resources != null) {
							
							playlistExpander =
									new Playlist.PlaylistExpander(vanillaPlaylist.id, vanillaPlaylist.name);
							
							if (playlistExpander != null) {

								// The four array ids come from the intent extras and default to 0.
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								
								// Metadata the constructor does not take is copied from the source
								// playlist before expand runs.
								playlistExpander.description = vanillaPlaylist.description;
								playlistExpander.artwork = vanillaPlaylist.artwork;
								playlistExpander.category = vanillaPlaylist.category;
								playlistExpander.author = vanillaPlaylist.author;
								
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						} 
					}

					// An expander cancelled during expansion is reported as CANCELLED_EXPANDING
					// even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent bintent = new Intent();
							bintent.setAction(
									Audio247976_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source before receivers are told,
							// and the later save writes this new playlist.
							Audio247976_PlaylistManager.currentPlaylist = playlist;
							bintent.putExtra(
									Audio247976_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							this.sendBroadcast(bintent);
						}
						
						if (saveAfterExpanding) {
						
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again, and both calls come before it checks that
				// currentPlaylist and the filename are usable.
				setStatus(PlaylistStatus.SAVING);

				final String filename =
						intent.getStringExtra(Audio247976_PlaylistManager.EXTRA_FILENAME);

				this.savePlaylist(Audio247976_PlaylistManager.currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs jobs one after
			// another, so a queued cancel would only reach it after the running job had finished.
			if (ACTION_CANCEL.equals(action)) {
				
				this.cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stopSelf asks the system to stop the service, which leads to onDestroy; the
				// cancel intent still goes to super.onStartCommand and does nothing in
				// onHandleIntent.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
