/*
 * An activity that lists an audio playlist in a RecyclerView and controls playback through a bound
 * AudioService, while a second bound AudioCacheService keeps per-track download and play status.
 * onStart binds both services and registers four broadcast receivers. onStop saves an expandable
 * playlist, unbinds the services and unregisters the receivers. The playlist is either built at
 * once from string array resources or loaded and expanded by Audio202009_PlaylistManager, whose
 * broadcasts swap the new playlist in and hand it to the service. Shuffle and repeat modes are
 * stored in shared preferences and pushed to both this page's playlist and the service's playlist;
 * context menu actions set ringtones through a chain of permission checks, share, fetch track info
 * in background tasks, and drive the cache.
 */
package com.velrolix.lagunatalterbaik;

import android.annotation.TargetApi;
import android.app.AlertDialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Implements its own button click listener and both AudioListAdapter callbacks, so
 * refreshPlaylistView passes this activity to the adapter as both the row click and the row
 * context menu listener.
 */
public class Audio202009
extends AndromoActivity 
implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	private static boolean defaultEnabled = true;

	/**
	 * Track info dialog text, filled by setTrackInfo and read by onPrepareDialog, where a null or
	 * empty value hides that section; all six fields go into the instance state bundle so a
	 * recreated page can show the same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Activity index
	int activityIndex = -1;

	// Context menu: request to save a file
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, carries a ringtone, notification or alarm request across
	 * the asynchronous permission steps; -1 in either field means nothing is pending, and the
	 * grant, deny and cancel paths each reset both.
	 */
	private int pendingTrackIndex = -1;

	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	// Track info
	AudioItem pendingInfoItem;
	/**
	 * The running track info lookup, if any. It is cleared when the lookup ends or is cancelled,
	 * and cancelled in onDestroy and when the progress dialog is cancelled. pendingInfoItem names
	 * the item being looked up and survives recreation under the "GettingTrackInfo" key, so dialog
	 * 3 can start the lookup again.
	 */
	TrackInfoTask infoTask;

	// Track info display
	int trackInfoScrollY;
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads the scroll offset of its scroll view.
	 */
	private View trackInfoView;

	private ImageButton pauseButton;

	private ImageButton playButton;

	// Toast
	private Toast toast = null;

	// Active/tint colors
	private int activeColor = 0xdfffffff;
	/**
	 * Both colours are recomputed by applyThemeColors. activeColor paints the transport buttons,
	 * time texts and an indicator whose mode is on; tintColor paints the shuffle and repeat
	 * indicators in their off state.
	 */
	private int tintColor = 0xdfffffff;

	// Dialogs
	volatile String lastBadHtml;

	// Services
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and an unbind or unexpected disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while the first
	 * connection is still pending, and onStop unbinds even if the connection never arrived.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Holds the return value of bindService for the cache service, so it is false when that bind
	 * fails, and onStop only unbinds when it is true; cleared again on disconnect.
	 */
	private boolean cacheBound;

	// Context menu enabling
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each flag gates both adding its entry in onCreateItemContextMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// Share action enabling
	private boolean shareActionEnabled = true;

	// Toggled by the blink controller while paused
	private boolean blinkOn = false;

	/**
	 * Created with the activity on the main thread; task callbacks post dialog changes through it
	 * so they run on that thread.
	 */
	private final Handler handler = new Handler();

	// Playlist state
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate; while true, onServiceConnected and refreshPlaylistView start
	 * track 0 and then clear it.
	 */
	private boolean refreshPending;
	/**
	 * Set true when the activity hands over a non-configuration instance and set false again in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Rotation read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * At most one sync task is kept: startSyncTask cancels the previous one before starting a new
	 * one, and onStop cancels and drops it.
	 */
	private PlaylistSyncTask syncTask;

	// ---------------------------------------------------------------
	// View model
	// ---------------------------------------------------------------

	protected RecyclerView recyclerView;

	/**
	 * Used to scroll to the saved list position or the current track, and by savePlaylistState to
	 * read the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	// ---------------------------------------------------------------
	// Service connection objects.
	// ---------------------------------------------------------------

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service instance itself, so this page calls AudioService
			// methods directly instead of going through intents.
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Runs after audioService is set because bindSeekBar disables the bar when there is no
			// service; now it can read the duration and position.
			bindSeekBar();

			// Do we need to start blinking?
			if(audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds a non-empty playlist that matches this page's, so
				// the page adopts the service's object and the adapter is pointed at it, giving
				// both one shared playlist; the service holds a different non-empty playlist, so
				// nothing is pushed or adopted; or the service has no tracks, so this page's
				// playlist is handed to it.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					// Playlist is loaded in service
					if(playlist.matches(servicePlaylist)) {
						// Use service playlist
						playlist = servicePlaylist;
						// Each hand-off of a playlist to the service in this page zeroes
						// resumePosition and turns auto-resume off, so the service does not jump
						// back to a stored position.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						// Switch the recycler view's backing playlist
						AudioListAdapter adapter = 
								(AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					// Service playlist is empty, set it now
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// A playlist refresh that finished before the service connected left
				// refreshPending set; its deferred start of track 0 happens here.
				if(refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators are redrawn after connecting because the playlist may now be the
			// service's object.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy, and
			// serviceBindRequested stays set so onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			// The cache binder exposes the AudioCacheService instance the same way as the audio
			// binder.
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// And tell it which cache file belongs to this page
			if("Audio202009_cache.dat".length() > 0) {
				// Three cases. If the cache service has a different file loaded, this page's file
				// name is parked in pendingFileName and the old file is saved first. An empty
				// pending name means the right file is already loaded. With no file loaded at all,
				// this page's file is loaded directly.
				if(cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
					if(!"Audio202009_cache.dat".equals(cacheService.loadedFileName)) {
						cacheService.pendingFileName = "Audio202009_cache.dat";
						cacheService.saveCache(cacheService.loadedFileName);
					}
					else
						cacheService.pendingFileName = "";
				}
				else
					cacheService.loadCache("Audio202009_cache.dat");
			}
			// The sync task does nothing without cacheService, so it is started once the cache
			// service is bound.
			startSyncTask();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropped along with the binding.
			pendingTask = null;
		}
	};

	// Blink controller for indicating pause state
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current time text between visible and invisible and then flips
			// blinkOn, so successive runs alternate; nothing happens before the time view has been
			// looked up.
			if(currentTimeView != null) {
				if(blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// ---------------------------------------------------------------
	// Seek bar update handling.
	// Once a second while playing, update track time and seek bar.
	// ---------------------------------------------------------------

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the position from the service and writes it to the seek bar and time text;
			// then re-posts itself one second later only while the service is playing, so a pause
			// or stop ends the loop after one more tick.
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 is written to the bar as is, but the time text shows 0:00
					// instead of a formatted -1.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// ---------------------------------------------------------------
	// Activity lifecycle.
	// ---------------------------------------------------------------

	@Override
	public String[] getParentClassNamesArray() {
		// The same class name array is searched in onCreate to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Starts setting a track as ringtone, notification or alarm sound,
	 * after checking the permission for writing files.
	 */
	private void requestSaveTrack(int requestCode, int trackIndex) {
		// Both pending fields are stored first because the rationale dialog and the system
		// permission request answer later and need them to resume.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Three paths: storage write permission already held, so the track is set at once; the
		// platform asks for a rationale, so a confirm dialog comes first; or the system request is
		// made directly. The menu group is used as the permission request code, so
		// onRequestPermissionsResult can tell ringtone, notification and alarm apart.
		if(ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// User accepted -> request runtime permission
							ActivityCompat.requestPermissions(Audio202009.this,
									new String[] {
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Denied -> cannot proceed
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							// Failsafe -> cannot proceed
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Distinct cancel -> cannot proceed
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// Go straight to requesting runtime permission
				ActivityCompat.requestPermissions(this,
						new String[] {
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Execute save item immediately
			switch(requestCode) {
			// Maps the menu group to the RingtoneManager type; any other request code does
			// nothing.
			case CONTEXT_MENU_GROUP_RINGTONE:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after an immediate run so a later onActivityResult finds nothing pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver; NOT_LOADED leads on to expandPlaylist.
		Intent intent = new Intent("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.action.LOAD",
				null, this, Audio202009_PlaylistManager.class);
		intent.putExtra("com.velrolix.lagunatalterbaik.PlaylistManager.extra.FILENAME", "Audio202009_playlist.json");
		// onCreate passes 0 when track info was showing or being fetched and 24 * 60 * 60 * 1000 =
		// 86,400,000 ms (one day) otherwise; onRestart also passes one day.
		intent.putExtra("com.velrolix.lagunatalterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// ---------------------------------------------------------------
	// Housekeeping.
	// ---------------------------------------------------------------

	// Current playlist
	private Playlist playlist;

	// Pending task handling
	private CacheTask pendingTask;

	/**
	 * The group ids tell context menu actions apart, while each entry's item id is the track
	 * index; groups 1 to 3 double as permission request codes in requestSaveTrack and
	 * onRequestPermissionsResult.
	 */
	private final static int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private final static int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private final static int CONTEXT_MENU_GROUP_ALARM = 3;
	private final static int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_FILE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_FILE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE_PROGRESS = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_RESTART = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if(position >= 0)
			playTrack(position);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// A menu is built only for a valid index. A null item gets the generic header and no track
		// info entry, but the ringtone, notification, alarm and share entries still follow.
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(ringtoneMenuEnabled) {
				// The ringtone entry needs a phone radio; notification and alarm entries do not.
				if(hasTelephony())
					menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	private AudioCacheService cacheService;

	/**
	 * Handles AudioService broadcasts registered in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			// Every broadcast is ignored unless this page's playlist matches the service's, so
			// playback of another playlist does not change this page's controls.
			if(isPlaylistActive()) {
				if("com.velrolix.lagunatalterbaik.broadcast.STATE_CHANGED".equals(intentAction)) {
					// Now playing state changed to playing, paused, or stopped
					String state = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.STATE");
					intent.getIntExtra("com.velrolix.lagunatalterbaik.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant, since
					// Enum.valueOf throws for any other string.
					switch(AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On Stopped the title is cleared unless it currently shows the "no track"
						// text, which is kept.
						if(statusText != null && 
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
					}

					// Every state change redraws all rows and reruns the sync task, so per-row
					// cache statuses such as PLAYING or PAUSED follow the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
					startSyncTask();

				}
				else if("com.velrolix.lagunatalterbaik.broadcast.POSITION_CHANGED".equals(intentAction)) {
					// Seek position has changed, fired by service during playback to update the position display.
					if(seekBar != null) {
						int position = intent.getIntExtra("com.velrolix.lagunatalterbaik.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				}
				else if("com.velrolix.lagunatalterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					String trackTitle = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.NOW_PLAYING_TEXT");
					// An empty or missing title becomes the "no track" text. While the service is
					// stopped, any other title is blanked unless the status already shows "no
					// track", matching the Stopped case above.
					if(trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					}
					else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && 
								!statusText.equals(getString(R.string.no_track)))
							trackTitle = "";
					}
					setTrackTitle(trackTitle);
				}
				else if("com.velrolix.lagunatalterbaik.broadcast.TRACK_CHANGED".equals(intentAction)) {
					// Track has changed: nothing to do here
				}
				else if("com.velrolix.lagunatalterbaik.broadcast.ERROR".equals(intentAction)) {
					// Audio service has experienced playback error
					String errorMessage = 
							intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.ERROR_MESSAGE");
					if(errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	private SeekBar seekBar;

	// Statusbar
	private String statusText;

	private int toolbarColor;

	private TextView totalTimeView, currentTimeView;

	private TextView trackTitleView;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track downloaded, or found in the cache, for "cache and play" is played.
			String uri = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI");
			// Runs for both DOWNLOADED and ALREADY_IN_CACHE broadcasts; only those carrying
			// AUTOPLAY true start playback.
			if(intent.getBooleanExtra("com.velrolix.lagunatalterbaik.extra.AUTOPLAY", false) && playlist != null) {
				for(int i = 0; i < playlist.size(); i++) {
					// Plays the first playlist entry whose uri equals FROM_URI; if two entries
					// share a uri, the later one is never chosen.
					if(ObjectUtils.equals(playlist.getUri(i), uri)) {
						playTrack(i);
						break;
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------
	// Toolbar initialization and handling.
	// ---------------------------------------------------------------

	@Override
	protected void onToolbarSwatchReady(int buttonSwatchRed, int buttonSwatchGreen) {
		// -1 means no swatch: the control bar keeps its background colour.
		if(buttonSwatchRed != -1) {
			LinearLayout layout;

			toolbarColor = buttonSwatchRed;

			layout = findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		// With -1 applyThemeColors takes the colour from the toolbar theme instead of the swatch.
		applyThemeColors(buttonSwatchGreen);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	//----------------------------------------------------------------------
	// Parent activity handling.
	//----------------------------------------------------------------------

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only while the "material" theme is active.
		return themeHelper.isThemeActive(this, "material");
	}

	//----------------------------------------------------------------------
	// Content view setup.
	//----------------------------------------------------------------------

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Shows the refresh progress indicator, or defers it until the menu item exists
	private void showProgressIndicator() {
		// When the options menu has not been created yet, progressPending records the request and
		// onCreateOptionsMenu replays it once refreshMenuItem exists; the flag is also kept in the
		// instance state.
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	protected void hideProgressIndicator() {
		// Clearing progressPending as well keeps a later menu creation from showing a stale
		// spinner.
		if(refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		progressPending = false;
	}

	private void startBlinking() {
		if(blinkController != null) {
			// The running flag keeps a second post from being queued while already blinking.
			if(!blinkController.running) {
				blinkController.handler.postDelayed(blinkController.runnable, blinkController.interval);
				blinkController.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Does nothing until the time view has been looked up; otherwise it forces the view
		// visible, so stopping mid-blink never leaves the time hidden.
		if(blinkController != null && currentTimeView != null) {
			blinkController.handler.removeCallbacks(blinkController.runnable);
			blinkController.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean progressPending;

	// Toolbar menu refresh item
	private MenuItem refreshMenuItem;

	private boolean needRefreshAction;

	// Track info dialog
	boolean showingTrackInfo;

	/**
	 * Checks if we can write system settings while SDK version is at least 23.
	 * @return true when we can edit system settings, else false.
	 */
	@TargetApi(Build.VERSION_CODES.M) 
	private boolean canWriteSettings() {
		// Below API 23 there is no write settings permission to grant, so the answer is always
		// true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else	
			return true;
	}

	private boolean hasCachedFile(String uri) {
		// Checks for the file at the path the cache service maps the uri to; false without a bound
		// cache service or with a null or empty uri.
		if(cacheService != null && uri != null && uri.length() > 0)
			return new File(cacheService.getFilePath(uri)).exists();
		else
			return false;
	}

	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// having no phone.
		boolean hasTelephony = true;
		TelephonyManager telephony = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephony != null) {
			if(telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		return hasTelephony;
	}

	private boolean isNewBadHtml(String uri) {
		// True for any non-null uri other than lastBadHtml, the last live stream whose info lookup
		// failed. For example, after a failed lookup of stream X, isNewBadHtml(X) is false and
		// onPrepareDialog shows empty info instead of trying again.
		if(uri == null)
			return false;
		else if(!uri.equals(lastBadHtml))
			return true;
		else
			return false;
	}

	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// The positive button opens the system screen for changing system settings for this
		// package; onActivityResult matches request code 50 and resumes through requestSaveTrack.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent permissionIntent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					permissionIntent.setData(Uri.parse("package:com.velrolix.lagunatalterbaik"));
					startActivityForResult(permissionIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Denied -> cannot proceed
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					// Failsafe -> cannot proceed
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Distinct cancel -> cannot proceed
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener);
		// Dismissing with back or a touch outside goes to the cancel listener instead of the click
		// listener.
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Updates this activity's playlist to the one playing in the service, if available. 
	 */
	private void restorePlaylistFromService(Playlist currentPlaylist) {
		// Brings a freshly loaded or expanded playlist in line with the service. When it is
		// identical to the service's, nothing changes. When it cannot be matched, the method
		// returns without touching the service. Otherwise the service's current track is located
		// in it. In every case that does not return early, the player state is copied and the
		// playlist becomes the service's.
		if(audioService != null && currentPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.sync();
				if(playlist == servicePlaylist || playlist instanceof Playlist && ObjectUtils.equals(servicePlaylist.hostClassName, playlist.hostClassName) && ObjectUtils.equals(servicePlaylist.path, playlist.path) && ObjectUtils.equals(servicePlaylist.updateMode, playlist.updateMode) && ObjectUtils.equals(servicePlaylist.folder, playlist.folder) && ObjectUtils.equals(servicePlaylist.shuffleMode, playlist.shuffleMode) && ObjectUtils.equals(servicePlaylist.expanderState, playlist.expanderState) && ObjectUtils.equals(servicePlaylist.repeatMode, playlist.repeatMode) && ObjectUtils.equals(servicePlaylist.title, playlist.title) && ObjectUtils.equals(servicePlaylist.items, playlist.items) && ObjectUtils.equals(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
					// No need to update playlist in view model, they're identical;
					// don't change playback position
				}
				else if(!servicePlaylist.matches(currentPlaylist)) {
					// Unable to copy service playlist into this one, don't try
					// restoring current track and playback position either
					return;
				}
				else {
					// Update the current track
					int index = servicePlaylist.getCurrentIndex();
					// The index is searched for again when the service playlist has no current
					// index or its item there differs from the item the service is actually
					// playing.
					if(index == -1 || 
							!AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) { 
						// If current track in playlist is not the same as the current track, 
						// try to set it to this in the copied playlist
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if(currentItem != null) {
							if(currentPlaylist.items != null) {
								int size = currentPlaylist.items.size();
								for(int i = 0; i < size; i++) {
									if(currentItem.equals(currentPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							// A second search compares uris ignoring case. For example, a service
							// item with uri "Song.MP3" matches an entry "song.mp3" at index 4,
							// giving index 4.
							if(index == -1) {
								// If current track no longer exists in new playlist, try by string path
								String currentPath = currentItem.uri;
								if(currentPlaylist.items != null && currentPath != null) {
									int size = currentPlaylist.items.size();
									for(int i = 0; i < size; i++) {
										if(currentPath.equalsIgnoreCase(currentPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// Only a valid index is applied; -1 leaves the current index the playlist
					// already had.
					if(currentPlaylist.isValidIndex(index))
						currentPlaylist.setCurrentIndex(index);
				}
				// And set the playback state
				currentPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist, so the page's playlist is handed over
			// in that case too.
			audioService.setPlaylist(currentPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// Play always makes this page's playlist the service's, even if another
					// playlist was playing, and starts at its current index, or 0 when there is no
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent i = new Intent(audioService.getPlayAction(),
							null, this,	audioService.getClass());
					int trackIndex = 0;
					if(playlist != null)
						trackIndex = playlist.getCurrentIndex();
					i.putExtra("com.velrolix.lagunatalterbaik.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.velrolix.lagunatalterbaik.extra.PLAYER_TYPE", 0);
					startService(i);
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if(id == R.id.stop) {
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if(id == R.id.prev) {
				// When this playlist is the service's, the service moves to the previous or next
				// track; otherwise only the playlist cursor moves locally and the rows are
				// redrawn, without starting playback.
				if(isPlaylistActive())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if(playlist != null) {
					// Change track immediately
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				if(isPlaylistActive())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if(playlist != null) {
					// Change track immediately
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode;
				repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch(repeatMode) {
				case OFF: 
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		// The item id is the track index set in onCreateItemContextMenu; an id of -1 goes straight
		// to super.
		int trackIndex = menuItem.getItemId();
		if(trackIndex != -1) {
			switch(menuItem.getGroupId()) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if(ringtoneMenuEnabled) {
					// Two permission gates in order: on API 23 and up, write settings access is
					// asked for first through the system screen, then storage write permission in
					// requestSaveTrack; the pending fields carry the request through both.
					if(canWriteSettings())
						requestSaveTrack(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
					else
						requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
				}
				// Counted as handled even when the entry is disabled, so super never sees these
				// groups.
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if(notificationMenuEnabled) {
					if(canWriteSettings())
						requestSaveTrack(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex);
					else
						requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex);
				}
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if(alarmMenuEnabled) {
					if(canWriteSettings())
						requestSaveTrack(CONTEXT_MENU_GROUP_ALARM, trackIndex);
					else
						requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, trackIndex);
				}
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if(shareMenuEnabled) {
					Intent intent = null;
					String text;
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if(selectedItem != null) {
							// The share text describes the chosen row, not the track now playing;
							// if it comes back empty, the page title is used instead.
							text = getNowPlayingText(selectedItem);
							if(text.length() == 0)
								text = getString(R.string.listening_to, 
										ActivityTitles.getTitle(this, activityIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					if(intent != null)
						startActivity(intent);
				}
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						item.type.isLiveStream();
						// Dialog 3 is the progress dialog; its onPrepareDialog reads
						// pendingInfoItem and starts the lookup.
						pendingInfoItem = item;
						showDialog(3);
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_CACHE_FILE_AND_PLAY:
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Only cacheable items that are not live streams are downloaded. The two cache
					// entries differ only in the third startDownload argument and in the AUTOPLAY
					// extra of the intent path, and AudioCacheServiceReceiver plays the track when
					// a broadcast comes back with AUTOPLAY true.
					if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// With the cache service bound it is called directly; otherwise a DOWNLOAD
						// intent starts the service with the track uri.
						if(cacheService != null)
							cacheService.startDownload(item.uri,
									false,	true);
						else {
							Intent cacheServiceIntent = 
									new Intent("com.velrolix.lagunatalterbaik.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra(
									"com.velrolix.lagunatalterbaik.extra.FROM_URI", item.uri);
							cacheServiceIntent.putExtra(
									"com.velrolix.lagunatalterbaik.extra.AUTOPLAY", true);
							startService(cacheServiceIntent);
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_CACHE_FILE:
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if(cacheService != null)
							cacheService.startDownload(item.uri,
									false, false);
						else {
							Intent cacheServiceIntent = 
									new Intent("com.velrolix.lagunatalterbaik.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra(
									"com.velrolix.lagunatalterbaik.extra.FROM_URI", item.uri);
							cacheServiceIntent.putExtra(
									"com.velrolix.lagunatalterbaik.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_CANCEL_CACHE_PROGRESS:
				if(playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						String uri = item.uri;
						if(cacheService.cache != null && uri != null && uri.length() > 0) {
							CacheItem.ItemStatus status = cacheService.cache.getStatus(uri);
							// A CANCEL intent is sent to FileDownloader through the cache
							// service's context only while the track's cache status is
							// DOWNLOADING.
							if(status != CacheItem.ItemStatus.QUEUED && status == CacheItem.ItemStatus.DOWNLOADING) {
								Intent cancelIntent = 
										new Intent("com.velrolix.lagunatalterbaik.FileDownloader.action.CANCEL",
												null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI", uri);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_PLAY:
				playTrack(trackIndex);
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_RESTART:
				playTrack(trackIndex);
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_PAUSE:
				// Pause and stop act only when this page's playlist is the service's and the
				// chosen row is its current track; other rows are ignored but still count as
				// handled.
				if(audioService != null && playlist != null) {
					// If this track is the current track
					if(playlist.matches(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(trackIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent pauseServiceIntent = 
								new Intent(
										audioService.getPauseAction(),
										null, this, audioService.getClass());
						startService(pauseServiceIntent);
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if(audioService != null && playlist != null) {
					// If this track is the current track
					if(playlist.matches(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(trackIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent stopServiceIntent = 
								new Intent(
										audioService.getStopAction(),
										null, this, audioService.getClass());
						startService(stopServiceIntent);
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_REWIND:
				if(audioService != null && playlist != null) {
					// Rewind seeks the service to 0 when the row is the current track, and also
					// asks a bound cache service to stop the row's file at position 0; either step
					// redraws the rows.
					boolean restartAtBeginning = false;
					// If this track is the current track
					if(playlist.matches(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(trackIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						restartAtBeginning = true;
					}
					if(cacheService != null) {
						cacheService.stopFile(playlist.getUri(trackIndex), 0);
						restartAtBeginning = true;
					}
					if(restartAtBeginning) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}		
				}
				handled = true;
				break;
			case CONTEXT_MENU_GROUP_DELETE:
				// Delete goes to the bound cache service directly or, when unbound, as a DELETE
				// intent with the track uri.
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						if(cacheService != null)
							cacheService.deleteItem(item.uri);
						else {
							Intent cacheServiceIntent = 
									new Intent("com.velrolix.lagunatalterbaik.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra(
									"com.velrolix.lagunatalterbaik.extra.FROM_URI", item.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				handled = true;
				break;
			default:
				break;
			}
		}
		// Unknown groups and an item id of -1 fall through to the superclass.
		return handled || super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio202009_activity_title);

		// With View.NO_ID as the inflated id, the inflated layout keeps the id of its own root
		// view.
		ViewStub stub = findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If inflation gives no view, the stub is hidden so it takes no space.
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Looked up after the stub is inflated, so controls from the inflated layout can be found.
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton;
		imageButton = findViewById(R.id.prev);
		if(imageButton != null)
			imageButton.setOnClickListener(this);
		// Set click listeners for next button
		imageButton = findViewById(R.id.next);
		if(imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = findViewById(R.id.indicator_shuffle);
		if(imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.indicator_repeat);
		if(imageButton != null)
			imageButton.setOnClickListener(this);

		// Recycler view adapter performance optimization
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Associate layout manager with recycler view
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class in the class name array by comparing against the package name plus "."
		// plus each entry. For example, entry "Audio202009" matches
		// com.velrolix.lagunatalterbaik.Audio202009. activityIndex stays -1 when none matches, and
		// it is used to pick the page title for share texts.
		if(activityIndex == -1) {
			String[] activityClasses = 
					getResources().getStringArray(R.array.activity_000_classes);
			String thisClass = getClass().getName();
			String packagePrefix = this.getPackageName()+".";
			int length = activityClasses.length;
			for(int i = 0; i < length; i++) {
				if(thisClass.equals(packagePrefix+activityClasses[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		// Restore saved state
		boolean fetchingTrackInfo = false;
		// Restores the fields written by onSaveInstanceState under the same keys.
		if(savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A stored item means a lookup was in flight; the lookup restarts when dialog 3 is
			// prepared again, and fetchingTrackInfo forces a fresh playlist load below.
			if(pendingInfoItem != null)
				fetchingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is shown at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// Do we need to update the playlist?
		refreshPending = false;
		// While the manager is idle the playlist is built now; while it is loading or expanding,
		// this page waits for its broadcast instead. In the waiting case, a fresh start takes
		// needRefreshAction and playlistExpandable from Playlist.isExpandable, while a recreated
		// page keeps the restored values.
		if(!Audio202009_PlaylistManager.isLoadingOrExpanding(this)) {

			// No need to wait for service, instantiate view model
			playlistExpandable = Playlist.isExpandable(this);
			if(playlistExpandable) {
				// Load the saved playlist; toolbar menu refresh will show progress indicator
				needRefreshAction = true;
				long maxAgeMillis;
				// A max age of 0 when the track info dialog was showing or being fetched; one day
				// otherwise.
				if(showingTrackInfo || fetchingTrackInfo)
					maxAgeMillis = 0L;
				else
					maxAgeMillis = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Instantiate view model from static arrays
				Playlist.PlaylistExpander builder = 
						new Playlist.PlaylistExpander(this);
				// A static playlist is built synchronously from the four track string arrays and
				// the fixed folder path, with modes read from preferences, then shown at once.
				builder.path = "Audio202009/playlist_677080_495624_202009";
				builder.state = Playlist.PlaylistExpander.ExpanderState.STATIC;
				Resources resources = getResources();
				builder.setTracks(
						resources.getStringArray(R.array.Audio202009_track_files),
						resources.getStringArray(R.array.Audio202009_track_titles),
						resources.getStringArray(R.array.Audio202009_track_descriptions),
						resources.getStringArray(R.array.Audio202009_track_types));
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.hostClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// Wait for service to be bound before re-instantiating view model
			if(savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);

			// If we were expanding directory from static arrays
			if(Audio202009_PlaylistManager.isExpanding(this)) {
				// The spinner is shown only while an expansion is running.
				showProgressIndicator();
			}
		}

		// Set volume control for music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load native ads 
		NativeAdLoader.load(
				this, findViewById(R.id.contentAdLayout));

		// Get display rotation
		Display display = ((WindowManager)this.
				getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		// getDefaultDisplay may return null, in which case displayRotation stays -1.
		if(display != null)
			displayRotation = display.getRotation();

		// Apply color theme
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// Dialog 2 shows track info; OK and cancel both clear showingTrackInfo so a recreated page
		// does not reopen it.
		case 2:
			// Create track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = 
					new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;			
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes dialog 3, so the
					// next showDialog(3) creates and prepares a fresh one; with no task running,
					// cancel does nothing more.
					if(infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}			
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the activity menu for the main and song-specific actions.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Modify share action
		if(shareActionEnabled) {
			MenuItem item;
			// When sharing is enabled, the share item is always shown as an action with the share
			// icon; otherwise it is removed.
			item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove share action item
			menu.removeItem(R.id.share);
		}

		// Modify refresh action
		if(needRefreshAction) {
			// The refresh item is kept only for an expandable playlist, and a spinner requested
			// before the menu existed is applied now.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending)
				showProgressIndicator();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running lookup, and drops the service reference so late callbacks find no
		// service.
		super.onDestroy();

		// Stop track info task
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			// Share text comes first from the service's prepared track title plus its web uri,
			// then from the current playlist item, and finally from the page title.
			String text = "";
			if(audioService != null && audioService.isPrepared()) {
				// For example, title "Song" on a web item gives the listening_to text for "Song",
				// a space and the item's uri; the "no track" title adds nothing.
				String title = audioService.getTrackTitle();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				AudioItem item2 = audioService.getCurrentItem();
				if(item2 != null && item2.isWebUrl()) {
					if(text.length() > 0)
						text = text + " ";
					text = text + item2.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1) {
				// Used when the service has no prepared track; a current index of -1 skips this
				// and falls back to the page title.
				text = getNowPlayingText(playlist.getCurrentItem());
			}
			if(text.length() == 0) 
				text = getString(R.string.listening_to, 
						ActivityTitles.getTitle(this, activityIndex));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		// Saves the list position and current track first, then expands; expandPlaylist shows the
		// spinner.
		case R.id.refresh:
			// Save the current playlist state (index and position)
			savePlaylistState();

			// Expand the playlist
			expandPlaylist();				
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// handled stays false for the shuffle items, so super.onOptionsItemSelected is also
			// called for them.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when there is a playlist.
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// Scrolls to the current track, or shows a toast when there is no playlist, no current
			// index or no layout manager.
			if(playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null)
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the current playlist state (index and position)
		savePlaylistState();

		// Cleared on each pause; set again only when the activity hands over a non-configuration
		// instance.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Filled only while showingTrackInfo is set. The title always shows, with a
			// placeholder when empty; artist, album, year, stream details and description each
			// show heading, divider and text together for a non-empty value, and hide all three
			// otherwise.
			if(this.showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View view;
				textView = trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(view != null)
						view.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(view != null)
						view.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(view != null)
						view.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(view != null)
						view.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(view != null)
						view.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(view != null)
						view.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(view != null)
						view.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(view != null)
						view.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(view != null)
						view.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the new text has been laid out;
						// trackInfoScrollY is the saved offset, or 0 for a freshly opened dialog.
						ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(view != null)
						view.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3) {
			// Picks the lookup by kind of item: a live stream uses ShoutcastInfoTask unless its
			// last lookup failed, an asset uses AssetInfoTask on the asset file, and anything else
			// uses UrlInfoTask on the uri. Without an item, the progress dialog is removed.
			final AudioItem info = pendingInfoItem;
			if(info != null) {
				if(info.type.isLiveStream()) {
					// A stream whose last lookup failed skips the network and opens the dialog
					// with empty info.
					if(isNewBadHtml(info.uri)) {
						pendingInfoItem = info;
						TaskListener streamListener = new TaskListener() {

							public void onCancelled() {
								if(infoTask != null) {
									infoTask = null;
									pendingInfoItem = null;
								}
								// removeDialog is posted so it runs on the main thread whatever
								// thread the callback came from.
								if(handler != null)
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
							}

							public void onExecute(boolean success, Object result) {
								// Success clears lastBadHtml; failure or a null result records
								// this uri so the next request skips the lookup. Both open the
								// info dialog, the failure with empty info.
								if(success && result != null) {
									lastBadHtml = null;
									showTrackInfoDialog(info, (StreamInfo)result);
								}
								else {
									lastBadHtml = info.uri;
									showTrackInfoDialog(info, StreamInfo.empty());
								}
							}

						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(streamListener);
						infoTask = task;
						task.execute(new String[] {info.uri});
					}
					else {
						showTrackInfoDialog(info, StreamInfo.empty());
					}
				}
				else {
					pendingInfoItem = info;
					TaskListener taskListener = new TaskListener() {

						public void onCancelled() {
							if(infoTask != null) {
								infoTask = null;
								pendingInfoItem = null;
							}
							if(handler != null)
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
						}

						public void onExecute(boolean success, Object result) {
							// Unlike the stream path, a failed lookup here closes the progress
							// dialog without opening the info dialog.
							infoTask = null;
							if(success) {
								showTrackInfoDialog(info, (StreamInfo)result);
							}
							else {
								pendingInfoItem = null;
								if(handler != null)
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
							}
						}

					};
					if(info.isAsset()) {
						AssetInfoTask task = 
								new AssetInfoTask(taskListener);
						infoTask = task;
						try {
							String uri = info.uri;
							// Before the playlist has loaded, as when the page comes back during a
							// lookup, the page's own folder is used.
							String folder = playlist != null ? playlist.folder : "Audio202009/playlist_677080_495624_202009";
							// For example, folder "F" and uri "a.mp3" give "F/a.mp3"; a null or
							// empty folder leaves the uri as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch(IOException e) {
							// When the asset cannot be opened, the lookup is abandoned and the
							// progress dialog is closed.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if(handler != null)
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
						}
					}
					else {
						// Items that are neither live streams nor assets are looked up by their
						// uri.
						UrlInfoTask task = new UrlInfoTask(taskListener);
						infoTask = task;
						task.execute(new String[] {info.uri});
					}
				}
			}
			else {
				// Nothing to look up, so the progress dialog is removed.
				if(handler != null)
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			subMenu = item.getSubMenu();
			if(subMenu != null) {
				// Checks the shuffle submenu item for the stored mode; any mode other than
				// SEQUENTIAL checks "on".
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuItemId;
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
					menuItemId = R.id.shuffle_mode_off;
				else
					menuItemId = R.id.shuffle_mode_on;
				item = subMenu.findItem(menuItemId);
				if(item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			subMenu = item.getSubMenu();
			if(subMenu != null) {
				// Starts from "off" so any mode other than ONE_TRACK and ALL_TRACKS checks the off
				// item.
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(menuItemId);
				if(item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
			int[] grantResults) {
		// The request code is the context menu group, which picks the ringtone type; only the
		// first grant result is checked, and the track index comes from pendingTrackIndex.
		switch(requestCode) {
		case CONTEXT_MENU_GROUP_RINGTONE: 
			// If permissions were granted: set ringtone
			if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case CONTEXT_MENU_GROUP_NOTIFICATION: 
			// If permissions were granted: set notification sound
			if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CONTEXT_MENU_GROUP_ALARM: 
			// If permissions were granted: set alarm sound
			if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default: 
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Reset request code
		pendingRequestCode = -1;
		// Reset after every result, granted or not, and also for codes handled by the superclass.
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist reacts: status EXPANDED expands again, SAVED reloads with a
		// one-day max age, and any other status does nothing.
		if(playlistExpandable) {
			NativeAdLoader.reset(); 
			PlaylistStatus status = 
					Audio202009_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a non-configuration instance is being handed over; the flag is cleared in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Track info
		if(pendingInfoItem != null)
			state.putParcelable("GettingTrackInfo", pendingInfoItem);
		// The bad-stream uri is kept so a recreated page still skips a stream whose lookup failed.
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the key is left out and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Track info
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		// Keeps a spinner request made before the menu existed, so the recreated page can show it.
		state.putBoolean("StartProgressWhenActionReady", progressPending);

		// Playlist refresh menu item
		state.putBoolean("NeedRefreshAction", needRefreshAction);

		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Main activity status text
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if(!serviceBound && !serviceBindRequested) {
			// The audio service is bound with auto-create, so it is created if not running;
			// onServiceConnected completes the setup.
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.velrolix.lagunatalterbaik.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.velrolix.lagunatalterbaik.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to AudioCacheService
		if(!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register AudioService broadcast receiver
		if(audioReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop unregisters and
			// nulls it, so registrations stay paired across start and stop.
			IntentFilter intentFilter =
					new IntentFilter(
							"com.velrolix.lagunatalterbaik.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velrolix.lagunatalterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velrolix.lagunatalterbaik.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velrolix.lagunatalterbaik.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velrolix.lagunatalterbaik.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				registerReceiver(audioReceiver, intentFilter);
		}

		// Register SetRingtoneService broadcast receiver
		if(ringtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.velrolix.lagunatalterbaik.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velrolix.lagunatalterbaik.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		// Register PlaylistManager broadcast receiver
		if(playlistReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		// Register AudioCacheService broadcast receiver
		if(cacheReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.velrolix.lagunatalterbaik.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, intentFilter);
		}

		// If the service has not connected yet, the seek bar is disabled here and enabled later
		// when onServiceConnected calls bindSeekBar again.
		bindSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Audio202009_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Stop and discard sync task, if running
		if(syncTask != null) {
			// Cancelled so it does not run against an unbound cache service.
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbind from the Audio service, also when its connection has not come yet or was lost
		if(serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unbind from the cache service
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister AudioReceiver broadcast receiver
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister SetRingtoneReceiver broadcast receiver
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister PlaylistManagerReceiver broadcast receiver
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Unregister AudioCacheServiceReceiver broadcast receiver
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing trackTitleView makes the next bindSeekBar with a prepared service reload the
		// title from the service.
		trackTitleView = null;
		seekBar = null;
		// Removes any spinner so it is not left showing after the page stops.
		hideProgressIndicator();
	}

	/**
	 * Returns from the write settings screen: if settings can now be written,
	 * continues the pending request, else resets it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 comes from requestWriteSettings. If access was granted, the pending
		// request continues into requestSaveTrack, which then checks storage permission; otherwise
		// it is dropped.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				// Permission granted: resume ringtone activity
				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestSaveTrack(pendingRequestCode, pendingTrackIndex);
			}
			else {
				// Permission denied
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The superclass still receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Returns a description of a track.
	 */
	private String getNowPlayingText(AudioItem item) {
		// For example, title "Song", album "Alb" and artist "Art" give "Song (Alb, Art)"; with
		// only a year the part in brackets is just that year, and a web item then gets a space and
		// its uri. Without a title the uri alone is used. The result is always passed through the
		// listening_to format string.
		String s = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				boolean hasAlbum, hasArtist, hasYear, hasUrl;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				s = title;
				// Brackets are added only when at least one of album, artist or year is present;
				// entries are separated by ", " in that order.
				if(hasAlbum || hasArtist || hasYear) {
					s = s + " (";
					if(hasAlbum) {	
						s = s + album;
						if(hasArtist)
							s = s + ", " + artist;
						if(hasYear)
							s = s + ", " + year;
					}
					else if(hasArtist) {
						s = s + artist;
						if(hasYear)
							s = s + ", " + year;
					}
					else {
						if(hasYear)
							s = s + year;
					}
					s = s + ")";
				}
				hasUrl = item.isWebUrl();
				if(hasUrl) {
					if(s.length() > 0)
						s = s + " ";
					s = s + item.uri;
				}
			}
			else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
					s = item.uri;
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Fills in the track info fields from an item and its stream info.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		// Only a non-null info that is not the shared StreamInfo.empty() instance (compared by
		// reference) fills in stream details.
		if(info != null && info != StreamInfo.empty()) {
			// For example, item title "Station" and song title "Tune" give "Station", two line
			// separators, then "Tune".
			String lineSeparator = System.getProperty("line.separator");
			if(info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Five lines: online or offline (status nonzero means online), current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so those sections stay hidden in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
		// Task state is cleared at once; the dialog switch is posted so it runs on the main
		// thread.
		infoTask = null;
		pendingInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Fields and showingTrackInfo are set before showDialog(2), because
					// onPrepareDialog only fills the view while showingTrackInfo is true.
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Off and unknown modes reset the icon and use tintColor; SHUFFLE only changes the colour
		// to activeColor.
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Applies the mode to this page's playlist, reshuffling it for SHUFFLE.
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}
		Playlist servicePlaylist;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		// The service's playlist, when there is one, gets the same mode.
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				// Use the same shuffle order as this activity's playlist, if it fits
				boolean copied;
				Playlist activityPlaylist = this.playlist;
				// The page's shuffle order is copied when the service playlist is empty or has as
				// many items as that order. For example, an order of 5 entries is copied to a
				// 5-item service playlist, while a 4-item service playlist shuffles on its own
				// instead.
				if(activityPlaylist != null && activityPlaylist.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| activityPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
					// A new list, so a later reshuffle of either playlist leaves the other's order
					// alone.
					servicePlaylist.shuffleOrder = new ArrayList<>(activityPlaylist.shuffleOrder);
					copied = true;
				}
				else
					copied = false;
				if(!copied)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.velrolix.lagunatalterbaik.AudioActivity", 
				Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				// Stored under PLAYLIST_MODE, which getShuffleMode reads back; commit writes
				// synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if(view != null) {
			switch(mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applied to the service, the page playlist and the indicator, then stored under
		// REPEAT_MODE for getRepeatMode.
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.velrolix.lagunatalterbaik.AudioActivity", 
				Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and this page's playlist is the service's; otherwise play
		// shows.
		boolean showPause = playing && isPlaylistActive();
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null) {
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null) {
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// One Toast is reused, so quick successive messages replace its text instead of
			// queuing.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int color) {
		// With -1 the colour comes from the toolbar theme's primary colour when the theme
		// attribute resolves; otherwise the previous activeColor stays.
		if(color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0)
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyleColors(this, themeResId));
		}
		else
			activeColor = color;
		// tintColor starts as activeColor and becomes the theme's secondary colour, derived with
		// activeColor, when the theme resolves.
		tintColor = activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0)
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyleColors(this, themeResId), activeColor);
		ImageView view = findViewById(R.id.play);
		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = findViewById(R.id.pause);
		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(activeColor);
		textView = findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(activeColor);
		view = findViewById(R.id.prev);
		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = findViewById(R.id.next);
		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = findViewById(R.id.indicator_shuffle);
		if(view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		view = findViewById(R.id.indicator_repeat);
		if(view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(activeColor);
	}

	private void startSetRingtone(int trackIndex, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and a phone radio for the ringtone type. Each failure shows its own toast.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item;
				if(playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					}
					else {
						// SetRingtoneService gets the item, the playlist folder and the type; its
						// result broadcasts arrive at SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velrolix.lagunatalterbaik.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.velrolix.lagunatalterbaik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.velrolix.lagunatalterbaik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types used in this page are named; any other throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void setTotalTime(String text) {
		if(totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text) {
		if(currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		// Storing statusText lets the title survive recreation and lets the Stopped handling
		// compare it with the "no track" text.
		statusText = text;
		if(trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void playTrack(int index) {
		// The index is set on this page's playlist, but the item is read from the adapter's
		// playlist, which after a service connection may be the shared service object.
		if(playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		// Playback starts only when both the item and the service exist; otherwise only the index
		// has changed.
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velrolix.lagunatalterbaik.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view reference makes the next bindSeekBar load the new track title from
			// the service.
			trackTitleView = null;
			// When not bound, the play intent doubles as the bind intent; otherwise the seek bar
			// is refreshed at once.
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				bindSeekBar();
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio202009_PlaylistManager.class);
		// A template playlist with path, modes and host class is handed to the manager through its
		// static slot, while the four track arrays travel as resource ids.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio202009/playlist_677080_495624_202009";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.hostClassName = getClass().getName();
		Audio202009_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.velrolix.lagunatalterbaik.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio202009_track_files);
		intent.putExtra("com.velrolix.lagunatalterbaik.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio202009_track_titles);
		intent.putExtra("com.velrolix.lagunatalterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio202009_track_descriptions);
		intent.putExtra("com.velrolix.lagunatalterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio202009_track_types);
		intent.putExtra("com.velrolix.lagunatalterbaik.PlaylistManager.extra.FILENAME", "Audio202009_playlist.json");
		// The manager saves after expanding and answers with PLAYLIST_EXPANDED, whose handler
		// swaps in the result and hides the spinner.
		intent.putExtra("com.velrolix.lagunatalterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showProgressIndicator();
	}

	private void refreshPlaylistView() {
		if(recyclerView != null) {
			// The first call creates the adapter with this activity as both listeners; later calls
			// only swap its playlist.
			if(recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
			else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}
			// Scrolls back to the list position that savePlaylistState stored under listIndex, or
			// 0.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if(refreshPending && playlist != null && audioService != null) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				// Read as stopped, or paused on a different playlist. For example, a service
				// paused on this same playlist is left alone, while one paused on another page's
				// playlist is switched to track 0 here.
				if(audioService.isStopped() || audioService.isPaused() && !matches)
					playTrack(0);
				refreshPending = false;
			}
		}
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static slot, and the intent carries only the
		// file name.
		Intent intent = new Intent("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.action.SAVE",
				null, this, Audio202009_PlaylistManager.class);
		intent.putExtra("com.velrolix.lagunatalterbaik.PlaylistManager.extra.FILENAME", "Audio202009_playlist.json");
		Audio202009_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Runs a new sync pass over the playlist, cancelling one still running.
	 */
	private void startSyncTask() {
		// Cancelling the old task first leaves at most one sync running.
		if(syncTask != null)
			syncTask.cancel(true);
		syncTask = new PlaylistSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	private void bindSeekBar() {
		// Looked up again on each call because onStop drops the reference.
		seekBar = findViewById(R.id.seekbar);
		if(seekBar != null) {
			// The bar is enabled only while this page's playlist is the service's; otherwise it is
			// disabled.
			if(audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				// Before the track is prepared, the bar is only zeroed; the maximum, times and
				// updater need a prepared player.
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view means the title has not been shown since the last start or
					// track change, so it is loaded from the service.
					if(trackTitleView == null)
						setTrackTitle(audioService.getTrackTitle());
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
						setTotalTime(TimeFormat.format(duration));
					else
						setTotalTime("0:00");
					// The once-a-second updater is started only while playing.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this page's playlist is the
						// service's; the time text follows the drag either way.
						if(fromUser && audioService != null) {
							if(isPlaylistActive())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// Play and pause buttons are brought in line with the service each time the bar is
				// bound.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	private void resetSeekBar() {
		if(seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Gets the current repeat mode from the SharedPreferences, falling back to the
	 * playlist of this activity, then to AudioService, then to the default mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.velrolix.lagunatalterbaik.AudioActivity", 
				Context.MODE_PRIVATE);
		if(preferences != null) {
			// A missing key defaults to OFF; the stored string must name a RepeatMode constant,
			// since Enum.valueOf throws otherwise.
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Gets the current shuffle mode from the SharedPreferences, falling back to the
	 * playlist of this activity, then to AudioService, then to the default mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.velrolix.lagunatalterbaik.AudioActivity", 
				Context.MODE_PRIVATE);
		if(preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode == null) {
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaylistState() {
		int playlistIndex;
		// Does nothing before the layout manager exists.
		if(layoutManager != null) {
			playlistIndex = 
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example while scrolled between rows, and is
			// stored as 0.
			if(playlistIndex == -1)
				playlistIndex = 0;
			// Activity-private preferences; listIndex is read back by refreshPlaylistView.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", playlistIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// ---------------------------------------------------------------
	// Play/pause indicator
	// ---------------------------------------------------------------

	private boolean isPlaylistActive() {
		// True when the service's playlist matches this page's, which is the test used everywhere
		// to decide whether the controls act on the service.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Background pass that reconciles each row's cache status with playback and storage, returning
	 * Boolean true when anything changed so onPostExecute redraws the rows. activity must be set
	 * before execute, as startSyncTask does.
	 */
	final class PlaylistSyncTask 
	extends AsyncTask {

		Audio202009 activity;

		@Override
		protected final Object doInBackground(Object[] values) {
			AudioItem selectedItem;
			// Default result is false: list not changed
			boolean result = false;
			// No work without both a playlist and a bound cache service; the result then stays
			// false.
			if(activity.playlist != null && activity.cacheService != null) {
				// Is SD card mounted
				String state = Environment.getExternalStorageState();
				boolean sdCardMounted;
				// A read-only mount also counts, since a saved file only needs to be readable.
				sdCardMounted = Environment.MEDIA_MOUNTED.equals(state);
				if(!sdCardMounted) {
					sdCardMounted =	Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				}
				// Is wifi enabled
				boolean wifiEnabled = NetworkState.isWifiConnected();
				// With the audio service bound, both saved files and playing statuses are
				// reconciled; without it, only saved files are.
				if(activity.audioService != null) {					
					// Get selected item from playlist, if it is the current playlist.
					boolean selectedPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// The selected item is the service's current item only when this playlist is
					// the service's; otherwise an empty item that matches no row.
					if(selectedPlaylist)
						selectedItem = activity.audioService.getCurrentItem();
					else
						selectedItem = AudioItem.empty();
					int length = activity.playlist.size();
					for(int i = 0; i < length; i++) {
						if(this.isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) { 
							String uri = item.uri;
							boolean isSelectedItem = false;
							// Selected playlist item is blank if not current playlist
							if(selectedItem != null && item.uri != null && selectedItem.uri != null)
								isSelectedItem = 
								AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
										AudioItem.normalizeUri(selectedItem.uri));
							// Rows unknown to the cache service are skipped here but can still get
							// a status in the current-track step below.
							if(activity.cacheService.hasItem(uri)) {
								// If the file is to be saved but it is not available, reset request status
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A save request is dropped when no file exists on mounted
								// storage.
								if(cacheItem.saveRequested && !(sdCardMounted && activity.hasCachedFile(uri))) {												
									activity.cacheService.setSaveRequested(uri, false);
									result = true;
								}
								CacheItem.ItemStatus status = cacheItem.status;
								// Queued downloads start only on a Wi-Fi connection, and never for
								// live streams.
								if(wifiEnabled && status == CacheItem.ItemStatus.QUEUED) {
									// Queued file is downloaded, except when it is a live stream
									if(item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								}
								else if(status == CacheItem.ItemStatus.PLAYING ||
										status == CacheItem.ItemStatus.STREAMING) {
									// A row still marked playing or streaming that is not the
									// current track becomes STOPPED.
									if(!selectedPlaylist || !isSelectedItem) {
										activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
										result = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state leaves it as it
							// is.
							if(selectedPlaylist && isSelectedItem) {
								// Update the status of the current track
								if(activity.audioService.isPlaying()) {
									final boolean isStream = activity.audioService.isStreaming();
									if(isStream) {
										activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
										result = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
										result = true;
									}
								}
								else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the save request cleanup runs.
					int length = activity.playlist.size();
					for(int i = 0; i < length; i++) {
						if(this.isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) { 
							String uri = item.uri;
							if(activity.cacheService.hasItem(uri) &&
									activity.cacheService.getCacheItem(uri).saveRequested
									&& !(sdCardMounted && activity.hasCachedFile(uri))) {												
								activity.cacheService.setSaveRequested(uri, false);
								result = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null) {
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws only when the task was not cancelled and reported a change.
			if(!this.isCancelled() && (Boolean)result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

	// Broadcast receiver
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both result broadcasts are received but cause no change in this page.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get action
			String intentAction = intent.getAction();
			// If the ringtone was set
			if("com.velrolix.lagunatalterbaik.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				// Do nothing
			}
			else if("com.velrolix.lagunatalterbaik.SetRingtoneService.ERROR".equals(intentAction)) {
				// Do nothing
			}
		}
	}

	// Broadcast receivers
	private SetRingtoneReceiver ringtoneReceiver;

	public class PlaylistManagerReceiver 
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get action
			String intentAction = intent.getAction();

			// Loaded and expanded playlists are handled alike: modes from preferences replace the
			// playlist's own, the playlist is aligned with the service, shown, and given to the
			// service when appropriate. A load also saves again, while an expansion hides the
			// spinner.
			if("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Playlist manager finished loading saved playlist
				boolean servicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				// servicePlaylist, computed just above before the playlist is replaced, is true
				// when the service has no playlist or one matching the old page playlist; only
				// then does the service get the new one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio202009_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					// A null result from the manager leaves the current playlist untouched.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Save, to update the expansion time
					savePlaylist();
					if(servicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					// The seek bar and blinking are restored for a playlist that the service is
					// playing or has paused.
					bindSeekBar();
					if(audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Playlist manager finished expanding and saving playlist
				boolean servicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio202009_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(servicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideProgressIndicator();
			}
			else if("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			}
			else if("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No saved playlist could be loaded, so it is built by expansion.
				expandPlaylist();
			}
			else if("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// Get status code
				String statusName = intent.getStringExtra("com.velrolix.lagunatalterbaik.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// The status must name a PlaylistStatus constant; only ERROR_EXPANDING changes
					// anything, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_EXPANDING:
						hideProgressIndicator();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * One theme helper is shared by every instance of this page; isParentReachable uses it.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = 
			new AndromoActivity.ThemeHelper();

}
