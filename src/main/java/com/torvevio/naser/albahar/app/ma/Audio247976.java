/*
 * An Android screen that lists a playlist of audio tracks and drives playback through a bound
 * playback service and a bound download-cache service. The playlist comes from one of two places.
 * It is either built directly from string-array resources, or it is loaded, expanded or saved as a
 * JSON file by a playlist manager service that answers by broadcast. Receivers for the playback,
 * ringtone, playlist and cache broadcasts are registered in onStart and removed in onStop, and
 * each callback updates the controls, the seek bar and the list. Each row's context menu encodes
 * the chosen action in the group id and the row position in the item id. Setting a sound passes
 * through write-settings and storage permission prompts, with the pending request held in fields.
 * Repeat and shuffle modes are kept in shared preferences and applied to both the screen's
 * playlist and the service's playlist.
 */
package com.torvevio.naser.albahar.app.ma;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, so refreshAdapter passes this three times when it builds the adapter.
 */
public class Audio247976
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*
     *  Members
     */

    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one navigator; isParentReachable asks it about the parent
     * with the "material" style.
     */
    static private AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
    /**
     * Stays -1 until onCreate finds this class in the activity_000_classes array; the share
     * actions pass it to NavigationInfo to get a fallback title when a track gives no description.
     */
    int activityIndex = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs only when the activity is
     * being rebuilt for a configuration change, and set back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * The playlist the list shows. It is replaced by the manager's playlist when a load or
     * expansion finishes. It is also replaced by the service's own instance when the service
     * already holds a matching playlist, after which both sides share one object.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private String statusText;
    /**
     * Set before each bindService call so onStart does not issue a second bind while the first is
     * in progress; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
     * when a saved playlist exists that can be refreshed by expanding again.
     */
    private boolean refreshNeeded;
    /**
     * Null until the options menu is built with refresh enabled; showRefreshAction and
     * hideRefreshAction put a progress view on this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * applies it once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is backed by a saved file; it controls whether onStop saves and
     * whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission
     * answer, paired with pendingResultCode, which holds the row position; -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;
    /**
     * When set, refreshAdapter and the playback connection start track 0 and then clear it;
     * onCreate resets it to false on every creation.
     */
    private boolean pendingRefresh;
    /**
     * Read from the podcast preferences in onStart each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private AudioCache cacheLoader;

    /**
     * The visibility the blinker applies next to the current-time label; it flips after each
     * blink.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so the runnables it posts run on the thread that created the
     * activity and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    // Dialogs
    InfoTask infoTask;
    /**
     * The track whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo" so the
     * fetch can restart after the activity is recreated, and onCreate treats it as a sign that the
     * track-info flow was in progress.
     */
    AudioItem pendingItem;
    /**
     * Volatile because info tasks may touch it off the main thread; isNewBadHtml compares a stream
     * URL against it, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The content view inflated for dialog 2; updateTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be shown; the dialog's OK and cancel handlers
     * clear it, and onCreate uses it to choose a zero maximum age when reloading.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset for the info dialog's scroll view, captured on save and applied after
     * the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting values for the control colours; applyThemeColors replaces both before the controls
     * are tinted.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    private int rotation = -1;

    /*
     * Private classes
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receives the two SetRingtoneService actions this receiver is registered for in onStart;
         * onStop unregisters it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.naser.albahar.app.ma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torvevio.naser.albahar.app.ma.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Returns true only for a non-null string different from lastBadHtml. For example, with
     * lastBadHtml "u", the string "u" gives false, "v" gives true and null gives false.
     * onPrepareDialog uses it to decide whether a live stream's info is fetched or shown from the
     * item alone.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Ends the track info fetch: no task or pending item is left, and the dialog opens scrolled to
     * the top.
     */
    void resetTrackState() {
        infoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track info dialog made for an earlier track, so the next showDialog(2) builds it
     * anew.
     */
    void refreshTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Describes a given track, responsive to whether mandatory and optional track data fields have been loaded and set.
     * @param item the AudioItem to describe.
     * @return The string describing the track, to be used for sharing.
     */
    private String describeTrack(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor URL, still passes through
        // the listening_to format below with an empty argument.
        String description = "";

        if (item != null) {

            // The title leads. Artist, album and year follow in parentheses, joined by ", " in
            // that order and skipping blanks. For example, title T with an empty artist, album A
            // and year Y gives "T (A, Y)".
            if (item.title != null && item.title.length() > 0) {
                description = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // Remote tracks also carry their URL, separated by one space, so a share can link
                // to the stream.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                description = item.url;
            }
        }

        // Wraps the built text in the listening_to resource format, so the return value is the
        // formatted string in every case, including when the item is null.
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Records the request first, because the rationale dialog's listener,
     * onRequestPermissionsResult and onActivityResult all read the pending fields rather than the
     * arguments. If storage permission is already granted, the matching sound is set at once;
     * otherwise the user is asked, either after a rationale or directly.
     */
    private void checkStoragePermission(int requestCode, int resultCode) {
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The user declined before, so a confirm dialog explains the need first. Only OK
                // requests the permission; cancel, back or any other button drops the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored request code so the answer in
                                    // onRequestPermissionsResult maps back to the same sound type.
                                    ActivityCompat.requestPermissions(Audio247976.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingResultCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingResultCode = -1;
                        }
                    }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes 1, 2 and 3 match the context-menu groups, and resultCode carries
                // the row position taken from the menu item's id.
                case 1:
                    setAsRingtoneOrSound(resultCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(resultCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(resultCode, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request has been handled, so the pending state goes back to its -1 idle value.
            pendingRequestCode = -1;
            pendingResultCode = -1;
        }
    }

    /**
     * From API 23 the write-settings grant is a special permission the user turns on in system
     * settings; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Keeps the request and opens the system screen for granting write-settings access to this
     * package. That screen returns with request code 50, where onActivityResult continues with the
     * storage check.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int resultCode) {
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package: URI points the settings screen at this app's own entry.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.torvevio.naser.albahar.app.ma"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingResultCode = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingResultCode = -1;
                }
            }
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound requests made by checkStoragePermission; each sets its sound
        // only when the first result is a grant, using the row position kept in pendingResultCode.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other request codes belong to the base activity.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whether the permission was granted or denied, so a later request starts clean.
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // The write-settings screen gives no useful result code, so the permission is checked
            // again. If it is now granted and a request is still pending, the flow continues with
            // the storage permission.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingResultCode != -1) {
                        checkStoragePermission(pendingRequestCode, pendingResultCode);
                    }
                } else {
                    // Still no write access, so the pending sound request is dropped.
                    pendingRequestCode = -1;
                    pendingResultCode = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to read the JSON playlist file, accepting a saved copy no
     * older than maxAgeMillis. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.action.LOAD", null,
                this, Audio247976_PlaylistManager.class);
        msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.FILENAME", "Audio247976_playlist.json");
        msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    private void setTitleText(String text) {
        // Kept in statusText even when the view is missing, so it can be saved with the instance
        // state and compared with the no-track label when playback stops.
        statusText = text;

        // Looked up lazily. playTrack and onStop set titleView to null, so the next call finds the
        // view again, and updateSeekBar uses that null as its cue to refresh the title.
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reads the saved repeat mode, with OFF as the default name. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
     * OFF fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences(
                "com.torvevio.naser.albahar.app.ma.AudioActivity",
                Context.MODE_PRIVATE);

        if (pref != null) {
            String name = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getSharedPreferences(
                "com.torvevio.naser.albahar.app.ma.AudioActivity",
                Context.MODE_PRIVATE);

        if (pref != null) {
            String name = pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Selects the row, then starts it through the service. The service gets this playlist with
     * autoplay off and a play intent naming the row, so playback starts at that index. With no
     * service or no item at the position, only the selection changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter's playlist, which refreshAdapter and the connection
        // set to the same object as the playlist field.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
                (adapter.playlist != null ? adapter.playlist.itemAt(position) : null) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoplay(false);

                Intent msgIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.TRACK_INDEX", position);
                startService(msgIntent);

                // Forces updateSeekBar to take the title from the service once the new track has
                // loaded.
                titleView = null;

                // If the service is not bound yet, binding now makes onServiceConnected run
                // updateSeekBar; otherwise the bar is refreshed directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(msgIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Here position is a row index, carried through the permission flow as the pending result
     * code. The checks run in order: external storage is mounted, a playlist exists, the row holds
     * an item, the item is not a live stream, and the device has telephony when a ringtone is
     * asked for. Each failed check shows its own toast. Otherwise the item, its folder and the
     * type go to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.itemAt(position);
                }

                if (item != null) {
                    if (!item.source.isLive()) {
                        // A ringtone needs a phone radio; notification and alarm sounds are
                        // allowed on any device.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(msgIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than alarm, notification or
     * ringtone throws IllegalArgumentException; callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (getString(id));
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns true when the device reports a phone type other than PHONE_TYPE_NONE. It also
     * returns true when no TelephonyManager is available at all.
     */
    private boolean hasTelephony() {
        boolean ret = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            ret = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return ret;
    }

    /**
     * Hands the playlist to the manager through a static before starting the service, because the
     * save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.action.SAVE", null,
                this, Audio247976_PlaylistManager.class);
        msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.FILENAME", "Audio247976_playlist.json");
        Audio247976_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Builds an empty playlist holding the name, modes and class name, and hands it to the manager
     * together with the ids of the four track arrays. The manager fills it, saves it because
     * SAVE_AFTER_EXPANDING is true, and answers with PLAYLIST_EXPANDED, where the spinner shown
     * here is hidden again.
     */
    private void loadExpandedPlaylist() {
        Intent msgIntent = new Intent("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio247976_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio247976/playlist_728544_408968_247976";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio247976_PlaylistManager.setCurrentPlaylist(builder.build());
        msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio247976_track_files);
        msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio247976_track_titles);
        msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio247976_track_descriptions);
        msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio247976_track_types);
        msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.FILENAME", "Audio247976_playlist.json");
        msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved by savePlaybackState; a missing key gives 0, the top.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved list position, if any
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending refresh starts track 0 when the service is stopped, or when it is paused on a
        // different playlist. The flag is then cleared so it fires once.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean playingNewPlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingNewPlaylist)) {
                playTrack(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * Finds the seek bar again on each call, because onStop clears the field. The bar is enabled
     * only while the service plays a playlist matching this one, and its maximum is set to the
     * track duration.
     */
    private void updateSeekBar() {

        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isLoaded()) {
                    int position;

                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getTitle());
                    }

                    position = audioService.getPosition();
                    // -1 means the service has no position yet, so the bar and label show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormat.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop; progressUpdater keeps re-posting
                    // itself while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek. Programmatic setProgress calls arrive with fromUser
                // false, so the progress loop and broadcasts do not seek the player back into
                // itself.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // With a different playlist playing, a drag only moves the label and
                            // does not seek that other track.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Brings the play/pause pair in line with the service state whenever the bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service or another playlist is playing, so the bar cannot seek.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows zero on the bar and the label after playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Uses matches rather than identity, so a reloaded copy of the same playlist still counts as
     * current.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * The refresh spinner can only go on the menu item. If onCreateOptionsMenu has not run yet,
     * the request is stored in progressWhenReady and applied there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and also cancels a deferred request, so a menu built later does not show
     * it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * The scheduled flag stops a second post while one is queued. Paused states reach this from
     * the connection, the playlist receiver and the playback receiver, so it can be called
     * repeatedly.
     */
    private void startBlinker() {
        if (blinker != null) {
            if (!blinker.scheduled) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.scheduled = true;
            }
        }
    }

    /**
     * Makes the time label visible again, since a blink may have left it invisible. It does
     * nothing until the label has been looked up.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.scheduled = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A playing state counts only for this screen's playlist, so while another playlist plays,
     * this screen shows Play. Exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Color.WHITE stands for no accent being given; in that case the accent is taken from the
     * toolbar theme's primary colour. onCreate calls this with WHITE and onToolbarSwatchReady
     * calls it again with the real accent.
     */
    private void applyThemeColors(int desiredColor) {
        if (desiredColor != Color.WHITE) {
            accentColor = desiredColor;
        } else { // Default to primaryColor if no accent color was provided.
            int res = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

            if (res != 0) {
                accentColor = ThemeUtils.primaryColorOf(ThemeUtils.createTheme(this, res));
            }
        }

        // The tint starts as the accent and is replaced by the theme's tint derived from that
        // accent, when the toolbar theme resolves.
        tintColor = accentColor;

        int res = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

        if (res != 0) {
            tintColor = ThemeUtils.tintOf(ThemeUtils.createTheme(this, res), accentColor);
        }

        // The accent colours the play, pause, prev and next icons and the three labels; the tint
        // colours the shuffle and repeat indicators in their off state.
        ImageView view = findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Shuffle on shows the accent colour, sequential shows the tint, and the icon stays the same.
     * Any other value resets the icon and the tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);

        if (view != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. Both active modes take the accent colour and OFF
     * takes the tint, so the colour shows whether repeat is on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // This filter is the one left in effect for OFF, ONE_TRACK and ALL_TRACKS.
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, then updates the indicator. It writes
     * the preference with commit, which saves synchronously before returning. A non-empty message
     * is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save repeat mode to user preferences so it can be re-applied
        // every time this audio page is launched by the user.
        SharedPreferences pref = getSharedPreferences(
                "com.torvevio.naser.albahar.app.ma.AudioActivity",
                Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to both playlists. When turning shuffle on, it reshuffles this playlist
     * first. The service's playlist takes a copy of that order when it is empty or has as many
     * items as the order, so both play in the same sequence; otherwise it reshuffles itself.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = (audioService != null ? audioService.getPlaylist() : null);

        if (pl != null) {
            pl.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy the shuffle order from the UI playlist if possible,
                // but only if the playlists match.
                boolean regenerateShuffleOrder = true;

                if (playlist != null && playlist.shuffleOrder != null) {
                    boolean copy = false;

                    // For example, a five-entry order is copied to a service playlist of five
                    // items, while a service playlist of seven items regenerates its own order.
                    if (pl.items == null || pl.items.size() == 0) {
                        copy = true;
                    } else if (playlist.shuffleOrder.size() == pl.items.size()) {
                        copy = true;
                    }

                    if (copy) {
                        // A new list, so later changes to one playlist's order do not show up in
                        // the other.
                        pl.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        regenerateShuffleOrder = false;
                    }
                }

                if (regenerateShuffleOrder) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save shuffle mode to user preferences so it can be re-applied
        // every time this audio page is launched by the user.
        SharedPreferences pref = getSharedPreferences(
                "com.torvevio.naser.albahar.app.ma.AudioActivity",
                Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Keeps the first fully visible row, with -1 (no row wholly visible) stored as 0, so
     * refreshAdapter can scroll back to it. While a playlist exists, its playback state and
     * current index are saved as well.
     */
    private void savePlaybackState() {
        // Save playback state
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }

            // getPreferences uses a file private to this activity, separate from the shared mode
            // preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Brings the service's playlist in line with the given one, keeping the
     * track the service is currently on selected, then hands it to the service.
     */
    private void mergeServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // From here on, current is this screen's playlist and servicePlaylist is the one
                // the service holds.
                Playlist.checkInitialized();
                Playlist current = playlist;
                boolean same = true;

                // Identity short-cuts the comparison. A separate instance counts as the same only
                // when every listed field is equal, including the item list, the shuffle order and
                // the current track, so a saved copy on another track takes the service's track.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equals(servicePlaylist.name, current.name)
                                || !ObjectUtils.equals(servicePlaylist.className, current.className)
                                || !ObjectUtils.equals(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.equals(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equals(servicePlaylist.source, current.source)
                                || !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equals(servicePlaylist.title, current.title)
                                || !ObjectUtils.equals(servicePlaylist.items, current.items)
                                || !ObjectUtils.equals(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                || servicePlaylist.currentIndex() != current.currentIndex()) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                // A different playlist that does not match the loaded one is left alone, and the
                // service keeps playing what it has.
                if (!same) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }

                    // The service's own index is kept when it points at the item actually playing.
                    // Otherwise the playing item is searched for in the loaded list.
                    int index = servicePlaylist.currentIndex();

                    if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        index = -1;

                        if (nowPlaying != null) {
                            // Look for the item itself first, then for its URL.
                            if (loaded.items != null) {
                                // The first search uses item equality. If it finds nothing, a
                                // second search compares URLs ignoring case, so an item rebuilt
                                // with other fields still matches. For example, a playing URL of
                                // "A.mp3" matches a loaded item with "a.mp3" at index 4, and 4
                                // becomes the current index.
                                int size = loaded.items.size();

                                for (int i = 0; i < size; i++) {
                                    if (nowPlaying.equals(loaded.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String url = nowPlaying.url;

                                if (loaded.items != null && url != null) {
                                    int size = loaded.items.size();

                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(loaded.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When neither search matches, index is -1 and the loaded playlist keeps its
                    // own selection.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // Carries the service's playback state into the loaded playlist so the list shows
                // it correctly.
                loaded.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist, or when it had one that matched; the
            // loaded playlist then replaces it.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * The same listener handles both buttons, which is why the callers switch on the button
     * argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once, then builds and shows the dialog on the handler so it runs
     * on the main thread even when called from a task callback. The progress dialog 3 is removed
     * first.
     */
    void showTrackInfo(final AudioItem item, final LoadedPlaylist playlist) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    String nl = System.getProperty("line.separator");
                    String shoutcast = "";
                    String title;

                    // With no stream metadata, the dialog shows only the item's title and
                    // description.
                    if (playlist == null || playlist == LoadedPlaylist.empty()) {
                        title = item.title;
                    } else {
                        title = item.title;

                        if (playlist.streamTitle().length() > 0) {
                            title += nl + nl + playlist.streamTitle();
                        }

                        // A status of 0 reads as offline and any other value as online. The
                        // listener counts and the bitrate follow on separate lines.
                        int statusId = (playlist.status == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online);
                        shoutcast = getString(statusId) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                                playlist.currentListeners, playlist.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                                playlist.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                                playlist.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate,
                                                playlist.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, which makes updateTrackInfoViews hide
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog for id 2 fills the inflated view from the fields set above.
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row no longer bound, are
        // ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id picks the action and its item id carries the row position;
     * onContextItemSelected decodes both. Entries appear only where that handler can act on the
     * row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.itemAt(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header uses
                // the generic title.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same rule setAsRingtoneOrSound applies.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

            // The cache and playback items, each offered only where its handler in
            // onContextItemSelected can act on this row.
            if (item != null && audioCacheService != null) {
                boolean cached = audioCacheService.isCached(item.url);

                if (item.isCacheable() && !item.source.isLive()) {
                    // A download in progress can only be cancelled. An uncached, cacheable,
                    // non-live item can be downloaded, with or without playing it afterwards.
                    if (audioCacheService.getItemState(item.url) == CacheItem.ItemState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (!cached) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cached files can be played from the cache or deleted, whether or not the item
                // itself is cacheable.
                if (cached) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
                }
            }

            if (item != null && playlist.isPlayable(position)) {
                // current holds only when the service plays this playlist and its current item is
                // this row's track.
                boolean current = isPlayingCurrentPlaylist() &&
                        AudioItem.isSame(item, audioService.getCurrentItem());

                // Play is offered unless this row is the one playing, and Pause only when it is.
                // Stop and rewind need this row to be loaded in the service.
                if (!current || !audioService.isPlaying()) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }

                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                if (current && audioService.isLoaded()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
        }
    }

    /*
     *  Public methods
     */

    @Override
    public String[] getParentClassNamesArray() {
        // The activity class names that count as parents, from the same array onCreate searches
        // for this class.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable() {
        // The style key "material" is passed to the shared navigator.
        return parentNavigator.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio247976_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call super.
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the base class
        // supplies the retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, under matching keys. The scroll offset is read from
     * the live view only while the info dialog shows; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only during a fetch. On restore, a non-null value tells onCreate that the
        // track-info flow was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For a saved playlist, this continues whatever the manager last left. An expanded playlist is
     * expanded again, and a saved one is reloaded if it is no more than a day old. Other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio247976_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the toolbar swatch color to the music controls and the accent color to the controls' icons and labels.
     *
     * @param toolbarSwatchColor The color desired for the toolbar itself.
     * @param accentColor The color desired to accent the toolbar with.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
        // Do nothing if a toolbar swatch color wasn't provided.
        if (toolbarSwatchColor != Color.WHITE) {
            // Kept in toolbarColor as well as applied to the controls bar.
            toolbarColor = toolbarSwatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Builds the controls and the list, restores saved fields, and starts the playlist on one of
     * three paths. If the manager is busy, the result is left to its broadcast. If a saved file
     * exists, it is loaded. Otherwise the playlist is built straight from resources. Binding and
     * receiver registration wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Audio Track controls
        setToolbarTitle(R.string.Audio247976_activity_title);
        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null) {
            // With the inflated id set to NO_ID, the inflated root keeps the id from its own
            // layout instead of taking the stub's.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);

        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = findViewById(R.id.prev);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.next);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.indicator_repeat);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Audio Track recycler
        recyclerView = findViewById(R.id.recycler);
        // Set to true, so the list's size does not change when its contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in the activity class array by prefixing each entry with the package.
        // For example, package p and entry X give "p.X", which must equal the class name for that
        // index to be taken.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String compareClassName = getPackageName() + ".";
            activityIndex = -1;

            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(compareClassName + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // True when a fetch for the info dialog was running before recreation.
        boolean readingPlaylist = false;
        // Check saved state to allow playlist reference to persist through changes in configuration.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            readingPlaylist = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // Only when the manager is idle does this screen pick a source itself. A saved file marks
        // the playlist as refreshable and loads it; otherwise the playlist is built from resources
        // and shown at once.
        if (!Audio247976_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved playlist is accepted if it is up to 24 hours old. When restoring an open
                // or pending track-info dialog, the age limit is 0.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo ||
                        readingPlaylist) {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio247976/playlist_728544_408968_247976";
                builder.source = Playlist.Builder.Source.RESOURCE;
                Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio247976_track_files),
                        res.getStringArray(R.array.Audio247976_track_titles),
                        res.getStringArray(R.array.Audio247976_track_descriptions),
                        res.getStringArray(R.array.Audio247976_track_types));
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else { // Playlist is being loaded or expanded
            // On a fresh start no saved state exists, so the flags are recomputed from whether a
            // saved playlist exists. After recreation they were already restored above.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.hasSavedPlaylist(this);
                playlistExpandable = refreshNeeded;
            }

            // An expansion still running keeps its spinner visible in the new instance.
            if (Audio247976_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            // The display's rotation is kept in the rotation field.
            rotation = display.getRotation();
        }

        // Applies theme-derived colours before any toolbar swatch is known.
        applyThemeColors(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the playback and cache services and registers the four receivers. Each is guarded by
     * its flag or null field, so a repeated onStart does not bind or register twice. updateSeekBar
     * at the end shows the bar disabled until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read each time the screen becomes visible, so a change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the background player, which contains the media player
        // and handles all the playback logic.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent msgIntent = new Intent("com.torvevio.naser.albahar.app.ma.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries the START action and player type 0.
            msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.PLAYER_TYPE", 0);
            bindService(msgIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver is created just before registration and onStop sets it back to null, which
        // lets the next onStart register again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvevio.naser.albahar.app.ma.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvevio.naser.albahar.app.ma.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves on every pause because the process may be killed afterwards without onStop or
        // onDestroy running.
        super.onPause();

        // Save values to Shared Preferences so they'll be restored after the app is killed and reopened.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Undoes onStart in the same groups. It saves the playlist unless the manager is already
     * saving or expanding, cancels the cache check, unbinds both services and unregisters every
     * receiver. The view fields are cleared so onStart and updateSeekBar look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio247976_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // Stops the background loop; CacheSyncTask checks isCancelled between items and skips
            // its redraw once cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // Also clears a deferred spinner request.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference so callbacks after
        // destruction find no service.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Dialog 2 shows track info in an inflated view. Dialog 3 is the indeterminate progress dialog
     * shown while the info is fetched; onPrepareDialog starts the fetch whenever it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onCreate and
                                // onSaveInstanceState no longer treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows the track info fields in dialog 2's views; a field that is empty hides its heading,
     * line and text. Does nothing until the dialog exists and is meant to show.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            View headingView;
            TextView textView = trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                // An empty or missing title shows the no-title text rather than a blank row.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out. A restored
                    // offset, for example 240, is then applied to content that already has its
                    // full height.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, not only the first time, so the info is
        // fetched and refilled on every showing.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                updateTrackInfoViews();

                break;

            }

            // Starts the fetch for pendingItem; the result comes back through a callback that
            // shows dialog 2 or reports a failure.
            case 3: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream is queried only when its URL is new against lastBadHtml.
                        // Otherwise the dialog opens with the item's own fields and no stream
                        // metadata.
                        if (isNewBadHtml(item.url)) {
                            pendingItem = item;

                            LiveInfoTask liveInfoTask = new LiveInfoTask(new LiveTrackInfoCallback(this, item));
                            infoTask = liveInfoTask;
                            liveInfoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, LoadedPlaylist.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Runs when a file or remote task finishes. It clears the fetch state,
                        // then posts the UI work to the handler so it runs on the main thread.
                        InfoTask.Callback infoCallback = new InfoTask.Callback() {
                            @Override
                            public void onResult(final Object result) {
                                infoTask = null;
                                pendingItem = null;

                                // The file's tags go to the track info callback; without them
                                // only the title and description show.
                                if (handler != null) {
                                    // The TrackInfo result's tags go to the file callback; any
                                    // other result shows the plain title and description.
                                    if (result instanceof TrackInfo) {
                                        final TrackInfoCallback trackInfoCallback = new FileTrackInfoCallback(Audio247976.this, item);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                trackInfoCallback.onTrackInfo((TrackInfo) result);
                                            }
                                        });
                                    } else {
                                        handler.post(new ShowPlainTrackInfo(Audio247976.this, item));
                                    }
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            infoTask = assetInfoTask;
                            try {
                                // An asset under a folder is opened as folder + "/" + url. For
                                // example, folder f and url a.mp3 give "f/a.mp3"; a null or empty
                                // folder leaves the url as it is.
                                String path = item.url;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a failure runnable is posted to the handler.
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new ReportTrackInfoFailure(this));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No item to fetch, so the progress dialog is removed in a later handler pass
                    // rather than from inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * The share item is shown in the bar when there is room, or removed if share is disabled. The
     * refresh item is kept only when refreshNeeded, and a spinner deferred earlier is applied now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base activity's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes from preferences
     * before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                switch (shuffleMode) {
                    case SEQUENTIAL:
                        item = submenu.findItem(R.id.shuffle_mode_off);
                        break;

                    case SHUFFLE:
                        item = submenu.findItem(R.id.shuffle_mode_on);
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Stays 0 for a mode with no submenu entry, and then nothing is checked.
                int id = 0;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                if (id != 0) {
                    item = submenu.findItem(id);

                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat changes need a playlist. The shuffle entries do not set processed, so after
        // changing the mode they are still passed to the base activity.
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.share: {
                String description = "";

                // A loaded service describes its own title, unless that title is the no-track
                // label, and adds the URL for remote items. Otherwise the description comes from
                // this playlist's current item.
                if (audioService != null && audioService.isLoaded()) {
                    String title = audioService.getTitle();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    description = describeTrack(playlist.currentItem());
                }

                // Without a track description, share the activity's name instead.
                if (description.length() == 0) {
                    String appName = NavigationInfo.getActivityTitle(this, activityIndex);
                    description = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                processed = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                processed = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is expanded again, so
                // refreshAdapter can return to it.
                savePlaybackState();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
        }

        // Unprocessed items go to the base activity; false is returned only when it does not
        // handle them either.
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return (false);
            }
        }

        return (true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Holds the row position, as set by onCreateContextMenu; -1 means the item did not come
        // from a row.
        int item_id = item.getItemId();
        AudioItem ai;

        if (item_id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound: write-settings access first, then storage permission,
            // then setAsRingtoneOrSound. The group and row travel through the pending fields.
            case 1: // Ringtone
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, item_id);
                    } else {
                        requestWriteSettingsPermission(1, item_id);
                    }
                }

                return true;

            case 2: // Notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, item_id);
                    } else {
                        requestWriteSettingsPermission(2, item_id);
                    }
                }

                return true;

            case 3: // Alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, item_id);
                    } else {
                        requestWriteSettingsPermission(3, item_id);
                    }
                }

                return true;

            // Builds a plain-text share from describeTrack, or from the activity title when the
            // description is empty. A missing playlist or item shows a toast instead.
            case 4: { // Share track
                Intent sendIntent = null;

                if (showShareOption) {
                    if (playlist != null) {
                        ai = playlist.itemAt(item_id);

                        if (ai != null) {
                            String description = describeTrack(ai);

                            // Without a track description, share the activity's name instead.
                            if (description.length() == 0) {
                                String appName = NavigationInfo.getActivityTitle(this, activityIndex);
                                description = getString(R.string.listening_to, appName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                return true;
            }

            // Stores the item and shows dialog 3, whose onPrepareDialog starts the fetch for live
            // and non-live items alike.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(item_id);

                    if (audioItem != null) {
                        if (!audioItem.source.isLive()) {
                            pendingItem = audioItem;
                            showDialog(3);
                        } else {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }

                return true;

            // Prefers the bound cache service. Otherwise a DOWNLOAD intent with AUTOPLAY true is
            // sent, and AudioCacheServiceReceiver plays the track once it is downloaded or found
            // in the cache.
            case 11: // Download and play
                if (playlist != null) {
                    ai = playlist.itemAt(item_id);

                    if (ai != null &&
                            ai.isCacheable() &&
                            !ai.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(ai.url, false, true);
                        } else {
                            Intent serviceIntent = new Intent("com.torvevio.naser.albahar.app.ma.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI", ai.url);
                            serviceIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;

            // Same as download-and-play, but with autoplay off, so the file is only stored.
            case 12: // Download
                if (playlist != null) {
                    ai = playlist.itemAt(item_id);

                    if (ai != null &&
                            ai.isCacheable() &&
                            !ai.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(ai.url, false, false);
                        } else {
                            Intent serviceIntent = new Intent("com.torvevio.naser.albahar.app.ma.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI", ai.url);
                            serviceIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }

                return true;

            case 13: // Cancel download
                if (playlist != null &&
                        audioCacheService != null) {
                    ai = playlist.itemAt(item_id);

                    if (ai != null) {
                        AudioCacheService service = audioCacheService;
                        String url = ai.url;

                        if (service.cache != null && url != null && url.length() > 0) {
                            CacheItem.ItemState state = service.cache.getItemState(url);

                            // The cancel intent is sent only while the cache reports the item as
                            // downloading.
                            if (state != CacheItem.ItemState.QUEUED && state == CacheItem.ItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.torvevio.naser.albahar.app.ma.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI", url);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }

                return true;

            // Play and play-cached share one path; playTrack lets the service decide where the
            // audio comes from.
            case 14:
            case 15: // Play track
                playTrack(item_id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // Pause track
                // Pause and stop act only when the service plays this playlist and the row is
                // playable.
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(item_id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }

                return true;

            case 17: // Stop track
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(item_id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return true;

            case 18: // Rewind track
                if (audioService != null &&
                        playlist != null) {
                    // Rewind seeks only when the service is on this playlist. The cache's saved
                    // progress for the row is reset in either case, so the row can show it
                    // starting from zero.
                    boolean rewind = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(item_id);
                    boolean refresh = false;

                    if (rewind) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(item_id), 0);
                        }

                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(item_id), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Deletes through the bound service, or with a DELETE intent when it is not bound.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(item_id);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.torvevio.naser.albahar.app.ma.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Prev and next go to the service while it plays this playlist. Otherwise they only move this
     * playlist's selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts at its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.currentIndex();
                    }

                    Intent msgIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.TRACK_INDEX", trackIndex);
                    msgIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        // Show last selected track as selection highlighted.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio247976.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        // Show last selected track as selection highlighted.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio247976.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String shuffleStatus = getString(R.string.audio_shuffle_is_off);

                // Toggles the mode: SHUFFLE becomes SEQUENTIAL with the "off" message, and
                // SEQUENTIAL (or any other value) becomes SHUFFLE with the "on" message.
                switch (getShuffleMode()) {
                    case SHUFFLE:
                        shuffleStatus = getString(R.string.audio_shuffle_is_off);
                        break;

                    default:
                    case SEQUENTIAL:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        shuffleStatus = getString(R.string.audio_shuffle_is_on);
                        break;
                }

                setShuffleMode(shuffleMode, shuffleStatus);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a toast
                // naming each new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /*
     *  Private methods
     */

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /*
     *  Private classes
     */

    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Takes the service from the LocalBinder's reference and refreshes the bar. It then
        // reconciles the playlists: an empty service playlist receives this one without autoplay,
        // and a matching one replaces this screen's instance so both sides share one object.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service makes the time label blink from the moment the screen connects.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            if (playlist != null &&
                    audioService != null) {
                Playlist pl = audioService.getPlaylist();

                if (pl == null ||
                        pl.size() == 0) {
                    // Hand this playlist to the service without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else if (playlist.matches(pl)) {
                    // Adopt the service's playlist so the adapter shows which track is playing.
                    playlist = pl;
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        // Show current track as selection highlighted.
                        adapter.setPlaylist(pl);
                    }
                }

                // A refresh requested before the service connected starts track 0 now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Reads the modes from preferences, which is where setRepeatMode and setShuffleMode
            // store them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at this screen's cache file. If another file is open, that file
        // is saved and this one is recorded as pending; if this file is already open, the pending
        // name is cleared; if none is open, this file is loaded. Then the cache check starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService service = audioCacheService;
            String cacheFile = "Audio247976_cache.dat";

            if (cacheFile.length() > 0) {
                if (service.loadedFileName != null && service.loadedFileName.length() != 0) {
                    // Switch to this activity's cache file if another one is open.
                    if (!cacheFile.equals(service.loadedFileName)) {
                        service.pendingFileName = cacheFile;
                        service.saveCache(service.loadedFileName);
                    } else {
                        service.pendingFileName = "";
                    }
                } else {
                    service.loadCache(cacheFile);
                }
            }

            // Re-validates the cache against the playlist once the cache service is there.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio247976.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheLoader is set to null when the cache service disconnects.
            cacheLoader = null;
        }
    };

    /**
     * Only broadcasts for this screen's playlist are acted on, so another screen's playback does
     * not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.torvevio.naser.albahar.app.ma.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.STATE");
                intent.getIntExtra("com.torvevio.naser.albahar.app.ma.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the state name is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A stop resets the bar, shows Play and ends the blink. The title is cleared
                    // unless it shows the no-track label.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinker();

                        // Clear label if it was set when stopped.
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;

                    // While preparing, the service's title is shown and the controls look as if
                    // playing, from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing restarts the progress loop through updateSeekBar.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, since rows show playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    // Show last played track as selection highlighted.
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.torvevio.naser.albahar.app.ma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.torvevio.naser.albahar.app.ma.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("com.torvevio.naser.albahar.app.ma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track label. Once playback has stopped, other text
                // is blanked, unless the label is what shows now.
                String nowPlayingText = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't set the title text once playback has stopped,
                    // unless the no track label is showing.
                    if (statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);

            } else if ("com.torvevio.naser.albahar.app.ma.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Redraws the list on the cache's changes, and plays a track that is downloaded or already
     * cached when its request asked for AUTOPLAY.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                    "com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI");

                if (intent.getBooleanExtra("com.torvevio.naser.albahar.app.ma.extra.AUTOPLAY", false) &&
                        playlist != null && fromUri != null) {
                    // Plays the first row whose URL equals the downloaded one exactly; rows after
                    // it are not checked.
                    for (int i = 0; i < playlist.size(); i++) {
                        if (fromUri.equals(playlist.urlAt(i))) {
                            playTrack(i);
                            break;
                        }
                    }
                }
            }

            // The list is redrawn for every cache broadcast, because rows show cache state.
            RecyclerView.Adapter adapter = (recyclerView != null ? recyclerView.getAdapter() : null);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the manager's replies for load, expansion, save and errors; PLAYLIST_SAVED falls
     * through every branch without action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when a service exists and
                // holds either no playlist or one matching this screen's current playlist.
                boolean playingNewPlaylist = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio247976_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Takes the manager's playlist but applies the modes from preferences, so the
                    // user's latest choice wins over the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the loaded playlist straight back through the manager.
                    savePlaylist();

                    if (playingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinker();
                        }
                    }
                }
            } else if ("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources by expansion.
                loadExpandedPlaylist();
            } else if ("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving, since expansion already saved, and with
                // the spinner hidden at the end.
                boolean playingNewPlaylist = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio247976_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only an expansion error affects the screen, by hiding the spinner; load and
                    // save errors are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {

        // Each run flips the label between visible and invisible, using blinkOn for the next
        // state.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Posts itself again every 1000 ms while the service is playing. The loop ends when playback
     * stops, or when onStop clears seekBar or onDestroy clears the service.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null &&
                    seekBar != null) {
                int progress = audioService.getPosition();

                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    // An unknown position (-1) is passed on, and the seek bar clamps it to 0.
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Checks in the background that the stored cache data still fits the files on disk and the
     * playback state. It returns whether the list needs a redraw, which onPostExecute then
     * performs on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio247976 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateAdapter = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Re-validate the stored cache data against the actual cache.
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts, because the check only needs to see whether
                // files exist.
                boolean externalStorageAvailable =
                        (Environment.MEDIA_MOUNTED.equals(storageState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                boolean wifiOrLan = NetworkUtils.isWifi();

                // With a service, each row also has its playback state reconciled. Without one,
                // only the cached flag is checked.
                if (activity.audioService != null) {
                    boolean playingNewPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = (playingNewPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemsCount = activity.playlist.size();

                    for (int i = 0; i < itemsCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            String itemUrl = item.url;
                            // Compares normalised URLs ignoring case, so small differences in URL
                            // form still identify the playing item.
                            boolean sameNowPlayingItem = (nowPlayingItem != null &&
                                    item.url != null && nowPlayingItem.url != null &&
                                    AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(nowPlayingItem.url)));

                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                boolean fileExists = (externalStorageAvailable && activity.audioCacheService != null &&
                                        itemUrl != null && itemUrl.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(itemUrl)).exists());

                                // A cached item whose file is gone is no longer cached.
                                if (cacheItem.cached && !fileExists) {
                                    activity.audioCacheService.setItemCached(itemUrl, false);
                                    updateAdapter = true;
                                }

                                CacheItem.ItemState itemState = cacheItem.state;

                                // On Wi-Fi or LAN, queued cacheable non-live items start
                                // downloading.
                                if (wifiOrLan && itemState == CacheItem.ItemState.QUEUED) {
                                    if (item.isCacheable() &&
                                            !item.source.isLive()) {
                                        activity.audioCacheService.downloadItem(item.url, false, false);
                                    }
                                } else if (itemState == CacheItem.ItemState.PLAYING ||
                                             itemState == CacheItem.ItemState.STREAMING) {
                                    // Reset a stale playing state unless this item is the one now playing.
                                    if (!playingNewPlaylist || !sameNowPlayingItem) {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.ItemState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }

                            // The row now playing takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingNewPlaylist && sameNowPlayingItem) {
                                // Update the state of the item that's now playing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.ItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.ItemState.PLAYING);
                                    }

                                    updateAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.ItemState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemsCount = activity.playlist.size();

                    for (int i = 0; i < itemsCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            String itemUrl = item.url;

                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                boolean fileExists = (externalStorageAvailable && activity.audioCacheService != null &&
                                        itemUrl != null && itemUrl.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(itemUrl)).exists());

                                // A cached item whose file is gone is no longer cached.
                                if (cacheItem.cached && !fileExists) {
                                    activity.audioCacheService.setItemCached(itemUrl, false);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updateAdapter);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateAdapter = (Boolean)result;

            // Redraws only if a change was made and the task was not cancelled in the meantime.
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    // Show last played track as selection highlighted.
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
