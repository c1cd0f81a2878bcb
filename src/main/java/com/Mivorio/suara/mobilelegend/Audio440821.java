/*
 * Drives one audio playlist screen: it gets a track list, shows it in a RecyclerView, and sends
 * play, pause, seek and mode changes to a bound AudioService, while a bound AudioCacheService
 * downloads, deletes and reports cached copies of tracks. onCreate either builds the playlist
 * itself from resource arrays or asks Audio440821_PlaylistManager to load or expand it, and the
 * manager answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers four local receivers; onStop releases them and may save the playlist. The
 * service's playlist and the screen's are compared through isSameAs. That test gates the service
 * broadcasts, the seek bar and several controls.
 */
package com.Mivorio.suara.mobilelegend;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.Mivorio.suara.mobilelegend.CacheItem.CacheState;
import com.Mivorio.suara.mobilelegend.Playlist.AdvanceReason;
import com.Mivorio.suara.mobilelegend.Playlist.PlaylistBuilder;
import com.Mivorio.suara.mobilelegend.Playlist.PlaylistSource;
import com.Mivorio.suara.mobilelegend.Playlist.RepeatMode;
import com.Mivorio.suara.mobilelegend.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity acts as its own button listener, row-click listener and row context-menu listener,
 * and refreshAdapter passes it to PlaylistAdapter in those roles.
 */
public class Audio440821 extends MivorioActivity implements
		android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Inflates the options menu and trims it to the current state. The share item is pinned to the
	 * action bar when shareVisible is set and removed otherwise. The refresh item is kept only
	 * when needRefresh is set, and its reference is stored so showRefreshing can later put a
	 * progress view on it. If a refresh was requested before the menu existed, refreshInProgress
	 * is true and the spinner is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Dispatches the music-control buttons by view id. Play, pause and stop reach the service
	 * through startService intents built from the service's own action strings and class. Prev and
	 * next go through the service only when it holds this screen's playlist. Otherwise they move
	 * the local playlist cursor and repaint the list so the highlighted row follows.
	 */
	@Override
	public void onClick(final View view) {
		Intent intent;
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The play button first hands this screen's playlist to the service, so these
					// tracks play even if the service held another list. The track index is the
					// playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this,
							audioService.getClass());
					int currentTrack;
					if (playlist != null) {
						currentTrack = playlist.getCurrentIndex();
					} else {
						currentTrack = 0;
					}
					playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX",
							currentTrack);
					playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
					getEventAction();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServiceOnPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServiceOnPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes. setShuffleMode stores the choice and
				// shows the given string as a toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat steps through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, and each
				// step is announced with its own string.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Shared by every instance. isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Handles the per-track menu built in onCreateItemContextMenu, where the group id names the
	 * action and the item id carries the row position. Group 6 opens the track info dialog, the
	 * listed groups are handled by the switch below, and any other group goes to the superclass.
	 * After the switch the method returns true, so a known action that failed a check still counts
	 * as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
				// Groups 1, 2 and 3 set the row as ringtone, notification sound or alarm sound.
				// When system settings may be written, the storage-permission step follows at
				// once. Otherwise the user is first asked for write-settings permission, and the
				// group and row are kept in the pending fields until that result comes back.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestPermissionForSet(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestPermissionForSet(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestPermissionForSet(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
						return true;
					}
					break;
				// Share sends a plain-text SEND intent built from the row's listening text. If
				// that text comes back empty, a sentence naming the app label from AppColors is
				// used instead.
				case 4:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String listeningText = getListeningText(audioItem);
								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to,
											AppColors.getLabel(this, themeColor));
								}
								String shareText = listeningText;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						// intent stays null whenever a toast was shown above. The case then falls
						// to break, and the method still returns true after the switch.
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				// Download-and-play applies only to cacheable items that are not live streams. It
				// builds a PLAY intent for AudioService with the row position, player type 0, the
				// playlist id, the manager's action prefix and the title when it is not empty. It
				// also attaches a PendingIntent for the manager's load of the playlist file. The
				// whole PLAY intent is wrapped in a PendingIntent and passed along with the
				// download request, with autoplay set.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable()
								&& !audioItem.type.isLiveStream()) {
							// Each PendingIntent here gets its own code from RequestCodes.next,
							// and Android treats PendingIntents with different request codes as
							// distinct.
							int requestCode = RequestCodes.next();
							Playlist playlist2 = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent(
									"com.Mivorio.suara.mobilelegend.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra(
									"com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", itemId);
							playIntent.putExtra(
									"com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE",
									0);
							if (playlist2 != null) {
								playIntent.putExtra(
										"com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID",
										playlist2.id);
							}
							playIntent.putExtra(
									"com.Mivorio.suara.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
									Audio440821_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra(
										"com.Mivorio.suara.mobilelegend.extra.TITLE", title);
							}
							Intent loadIntent = Audio440821_PlaylistManager.createLoadIntent(
									this, "Audio440821_playlist.json");
							playIntent
									.putExtra(
											"com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this,
													RequestCodes.next(),
													loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent
									.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// With no bound cache service, the download starts through an
								// explicit DOWNLOAD intent that carries the URI, the autoplay flag
								// and the PendingIntent. With a bound service, the same request
								// goes through its download method.
								if (audioCacheService == null) {
									Intent downloadIntent = new Intent(
											"com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra(
											"com.Mivorio.suara.mobilelegend.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra(
											"com.Mivorio.suara.mobilelegend.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra(
											"com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
								} else {
									audioCacheService.download(audioItem.uri, false,
											true, pendingIntent);
								}
								getEventAction();
								getActivityTitleForAnalytics();
								return true;
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				}
				// Download only uses the same eligibility test as download-and-play. Autoplay is
				// false on the intent path, and the bound path calls downloadAudio.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable()
								&& !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent(
										"com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.Mivorio.suara.mobilelegend.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra(
										"com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							return true;
						}
					}
					break;
				}
				// Cancel needs both a playlist and a bound cache service. Without them the case
				// falls to break, and the method still returns true.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}
				// Both groups play the row through playTrack, the same path as a plain row tap.
				case 14:
				case 15: {
					playTrack(itemId);
					getEventAction();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause acts only when the row is the current track of the playlist the service
				// holds, which is the same condition under which the menu offered it. Auto-resume
				// is turned off and startIndex reset before the intent is sent.
				case 16:
					if (audioService == null) {
						break;
					} else {
						boolean isOnPlaylist;

						if (playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId)) {
							isOnPlaylist = true;
						} else {
							isOnPlaylist = false;
						}
						if (isOnPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							final Intent pauseIntent = new Intent(
									audioService
											.getPauseAction(),
									null,
									this,
									audioService
											.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;
				// Stop uses the same current-track test as pause, so a stale menu entry for
				// another row does nothing.
				case 17: {
					boolean isOnPlaylist;

					if (audioService != null) {
						if (playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId)) {
							isOnPlaylist = true;
						} else {
							isOnPlaylist = false;
						}
						if (isOnPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							final Intent stopIntent = new Intent(
									audioService
											.getStopAction(),
									null,
									this,
									audioService
											.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;
				}
				// Start over seeks the service to 0 when the row is its current track. With a
				// bound cache service, it also resets that service's stored progress for the row's
				// URI to 0, whether or not the row is current. The list is repainted when either
				// of these happened.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean isOnPlaylist;

						isOnPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));

						boolean seekChange = false;
						if (isOnPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							seekChange = true;
							if (audioCacheService != null) {
								audioCacheService.setProgress2(
										playlist.getUri(itemId),
										0);
							}
						} else if (audioCacheService != null) {
							seekChange = true;
							audioCacheService.setProgress2(
									playlist.getUri(itemId),
									0);
						}
						if (seekChange) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Delete removes the cached copy through a bound cache service, or sends a DELETE
				// intent carrying the URI when none is bound.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent(
										"com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra(
										"com.Mivorio.suara.mobilelegend.extra.FROM_URI",
										audioItem.uri);
								startService(deleteIntent);
							}
							return true;
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
				}
			} else {
				// Track info makes the row's item pendingTrack and shows the progress dialog.
				// onPrepareDialog for that dialog starts the lookup task, which later opens the
				// info dialog.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrack = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Settings.System.canWrite exists only from API 23. On older releases the write-settings
	 * permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Explains the need in a confirm dialog. On OK (button -1) it opens the system screen that
	 * grants write-settings permission to this package, using request code 50 so onActivityResult
	 * can resume the pending request. Cancel (-2), any other button, or dismissing the dialog
	 * clears both pending fields. The second argument is the row position taken from the context
	 * item id, despite its name.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int type) {
		pendingPermRequest = requestCode;
		pendingPermType = type;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface,
							int which) {
						switch (which) {
						case -2:
							pendingPermRequest = -1;
							pendingPermType = -1;
							return;
						case -1:
							String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
							Intent intent = new Intent(action);
							intent.setData(Uri.parse("package:com.Mivorio.suara.mobilelegend"));
							startActivityForResult(intent, 50);
							return;
						default:
							pendingPermRequest = -1;
							pendingPermType = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermRequest = -1;
						pendingPermType = -1;
					}
				});
	}

	/**
	 * Second step of setting a sound: it makes sure the app may write external storage, showing a
	 * rationale dialog first when Android says one should be shown. With the permission already
	 * held, it sets the sound at once. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the
	 * values getSoundTypeName knows. Example: alarm on row 5 arrives as (3, 5) and, with the
	 * permission held, calls setAsSound(5, 4).
	 */
	private void requestPermissionForSet(int requestCode, final int type) {
		pendingPermRequest = requestCode;
		pendingPermType = type;
		// A result other than 0 (PERMISSION_GRANTED) means the permission is missing. The grant
		// then arrives in onRequestPermissionsResult under the same request code, which reads the
		// row from pendingPermType.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -2:
								pendingPermRequest = -1;
								pendingPermType = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Audio440821.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermRequest);
								return;
							default:
								pendingPermRequest = -1;
								pendingPermType = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermType = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		switch (requestCode) {
		case 1:
			setAsSound(type, 1);
			break;
		case 2:
			setAsSound(type, 2);
			break;
		case 3:
			setAsSound(type, 4);
			break;
		default:
			break;
		}
		// The pending fields are cleared here only on the direct path. The dialog and permission
		// paths clear them when their dialog closes or their result arrives.
		pendingPermRequest = -1;
		pendingPermType = -1;
	}

	/**
	 * Sets up the controls and the list, restores the track-info state after recreation, then gets
	 * a playlist in one of three ways. If the manager is idle and the resource arrays are
	 * expandable, it asks the manager to load the saved file. If they are not expandable, it
	 * builds the playlist here from the arrays. If the manager is already loading, it only sets
	 * the refresh flags and waits for the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio440821_activity_title);
		// The controls are inflated into the stub with inflated id -1 (View.NO_ID), so the
		// inflated view keeps the id from its own layout.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility. The other buttons only need this activity as their click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The list uses a vertical LinearLayoutManager. savePlaybackState stores its first fully
		// visible position, and refreshAdapter scrolls back to it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// themeColor starts at -1, so the accent color is taken here unless something set it
		// earlier.
		if (themeColor == -1) {
			themeColor = AppColors.getAccentColor(this);
		}
		boolean restoringTrackInfo = false;
		// A non-null bundle means the activity is being recreated, so the track-info fields,
		// status text and refresh flags written by onSaveInstanceState are read back. A saved
		// pendingTrack marks a lookup that was in progress and counts as restoring track info.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean(CS_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString(CS_LAST_BAD_HTML);
			pendingTrack = (AudioItem) bundle
					.getParcelable(CS_PENDING_TRACK);
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle
					.getString(CS_TRACK_INFO_TITLE);
			trackInfoAlbum = bundle
					.getString(CS_TRACK_INFO_ALBUM);
			trackInfoArtist = bundle
					.getString(CS_TRACK_INFO_ARTIST);
			trackInfoYear = bundle
					.getString(CS_TRACK_INFO_YEAR);
			trackInfoShoutcast = bundle
					.getString(CS_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = bundle
					.getString(CS_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = bundle.getInt(
					CS_TRACK_INFO_SCROLL_Y, 0);
			statusText = bundle.getString(CS_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = bundle
					.getBoolean(CS_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = bundle
					.getBoolean(CS_NEED_REFRESH_ACTION);
			playlistExpandable = bundle
					.getBoolean(CS_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		// Auto-play is read from the launching intent only on a fresh start, so a recreated screen
		// keeps -1 and does not start playback again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra(CS_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio440821_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio440821_track_types,
					R.array.Audio440821_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The 86400000 age is passed to the manager's LOAD as its maximum age. While the
				// info dialog is showing or being restored, 0 is passed instead.
				long maxAge = 86400000;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that is not expandable is built here: playlistId as its name, the
				// four resource arrays as tracks, the stored shuffle and repeat modes, and this
				// class's name as id. It is shown at once.
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				playlistBuilder.name = playlistId;
				PlaylistBuilder playlistBuilder2 = playlistBuilder.addTracks(this,
						R.array.Audio440821_track_files,
						R.array.Audio440821_track_titles,
						R.array.Audio440821_track_descriptions,
						R.array.Audio440821_track_types);
				playlistBuilder2.source = PlaylistSource.AUTOMATIC;
				playlistBuilder2.shuffleMode = getShuffleMode();
				playlistBuilder2.repeatMode = getRepeatMode();
				playlistBuilder2.id = getClass().getName();
				playlist = playlistBuilder2.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the expandable flags are computed here; after recreation they come
			// from the bundle.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio440821_track_types,
						R.array.Audio440821_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio440821_PlaylistManager
					.isExpanding(this)) {
				showRefreshing();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
		// on this screen.
		setVolumeControlStream(3);
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyToolbarTheme take the primary color from the theme's toolbar_theme
		// attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * Marks that state is being kept across a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back. The info scroll offset is read from the open dialog's scroll
	 * view, so a reopened dialog shows the same place. When the dialog is not showing, no offset
	 * is written and it restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrack != null) {
			bundle.putParcelable(CS_PENDING_TRACK,
					pendingTrack);
		}
		bundle.putString(CS_LAST_BAD_HTML, lastBadHtml);
		bundle.putBoolean(CS_SHOWING_TRACK_INFO,
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View findViewById = trackInfoView
					.findViewById(R.id.scrollview);
			if (findViewById != null) {
				trackInfoScrollY = findViewById.getScrollY();
				bundle.putInt(CS_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		bundle.putString(CS_TRACK_INFO_TITLE,
				trackInfoTitle);
		bundle.putString(CS_TRACK_INFO_ALBUM,
				trackInfoAlbum);
		bundle.putString(CS_TRACK_INFO_ARTIST,
				trackInfoArtist);
		bundle.putString(CS_TRACK_INFO_YEAR,
				trackInfoYear);
		bundle.putString(CS_TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		bundle.putString(CS_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		bundle.putBoolean(CS_START_PROGRESS_WHEN_ACTION_READY,
				refreshInProgress);
		bundle.putBoolean(CS_NEED_REFRESH_ACTION,
				needRefresh);
		bundle.putBoolean(CS_PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		bundle.putString(CS_STATUS_TEXT,
				statusText);
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; each value must stay the same in
	 * both places or the state is lost on recreation.
	 */
	static final String CS_SHOWING_TRACK_INFO =
			"ShowingTrackInfo";
	static final String CS_PENDING_TRACK =
			"GettingTrackInfo";
	static final String CS_TRACK_INFO_TITLE =
			"TrackInfoTitle";
	static final String CS_TRACK_INFO_SHOUTCAST =
			"TrackInfoShoutcast";
	static final String CS_TRACK_INFO_ALBUM =
			"TrackInfoAlbum";
	static final String CS_TRACK_INFO_ARTIST =
			"TrackInfoArtist";
	static final String CS_TRACK_INFO_YEAR =
			"TrackInfoYear";
	static final String CS_TRACK_INFO_DESCRIPTION =
			"TrackInfoDescription";
	static final String CS_TRACK_INFO_SCROLL_Y =
			"TrackInfoScrollY";

	/**
	 * Hands a track to SetRingtoneService along with the playlist folder and the sound type. Every
	 * failed check ends in a toast: external storage must be mounted, the playlist must exist and
	 * hold the index, the item must not be a live stream, and a ringtone (type 1) needs a device
	 * with phone service. index is the row position; type is 1, 2 or 4.
	 */
	private void setAsSound(int index, int type) {
		AudioItem audioItem;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
						return;
					} else if (!hasPhone() && type == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra(
								"com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						return;
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Reached only when playlist is null, since every branch inside the playlist check
			// returns.
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}
		Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds the long-press menu for a row. Every entry uses the row position as its item id and
	 * an action code as its group id, which onContextItemSelected switches on. The cache entries
	 * follow the cache service's view of the URI: cached gives play-cached and delete, downloading
	 * gives cancel, and anything else gives download and download-and-play. An unbound cache
	 * service leads to the last case.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with phone service, and setAsSound repeats the
			// same test.
			if (ringtoneEnabled && hasPhone()) {
				contextMenu
						.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
				if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
					contextMenu.add(15, position, 0, R.string.audio_context_menu_play_cached);
					contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
				} else if (audioCacheService != null && audioCacheService.isDownloading(audioItem.uri)) {
					contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
					contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				}
			}
			// the current track of the service's playlist can be paused, stopped and started over
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				if (audioService.isPlaying()) {
					contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
					contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				contextMenu.add(18, position, 0, R.string.audio_context_menu_start_over);
			}
		}
	}

	/**
	 * Handles a tap on a row. Negative positions, such as RecyclerView's NO_POSITION of -1, are
	 * ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventAction();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Finishes the storage-permission path of requestPermissionForSet. On a grant (first result 0)
	 * it sets the sound for the row saved in pendingPermType, using the same 1, 2, 4 mapping. A
	 * denial, an empty result array from an interrupted request, or another request code leaves
	 * the sound unset. The pending fields are cleared either way.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsSound(pendingPermType, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsSound(pendingPermType, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsSound(pendingPermType, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermRequest = -1;
		pendingPermType = -1;
	}

	private static boolean enabledByDefault = true;
	private int toolbarColor;
	private View trackInfoView;
	private String statusText;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. Binding is asynchronous,
	 * so each use checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private MenuItem refreshMenuItem;
	int trackInfoScrollY;

	/**
	 * True when a refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu shows the spinner then.
	 */
	private boolean refreshInProgress;
	protected RecyclerView recyclerView;
	private PlaylistLoader audioCacheListener;
	/**
	 * Bound in onStart through cacheConnection. While it is null, cache actions fall back to
	 * intents sent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	int themeColor = -1;
	/**
	 * Together with pendingPermType, keeps a set-sound request (request code 1 to 3 and row
	 * position) across permission dialogs and the settings screen; -1 in both means no request is
	 * waiting.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermType = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean needRefresh;
	private int displayRotation = -1;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrack;
	/**
	 * The list shown on this screen. It can be replaced by the service's own instance when both
	 * are the same playlist, or by the manager's shared playlist after a load or expand.
	 */
	private Playlist playlist;
	TrackInfoTask pendingTask;
	/**
	 * volatile makes a write to this field visible across threads; the metadata callback writes it
	 * and isNewHtml reads it.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private CacheSyncTask cacheSyncTask;
	private PlayerType playerStreamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * The colors applied by applyToolbarTheme and the mode indicators. primaryColor also serves as
	 * the fallback when the theme has no toolbar_theme.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected. bindRequested stops onStart from binding
	 * again while a bind is under way, and onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches that decide which context-menu entries exist and which of those actions run; all
	 * start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean tickerVisible = false;

	/**
	 * Auto-play requests: either a track index from the launching intent (-1 for none) or a flag
	 * that means play the first track. They are used up in refreshAdapter or onServiceConnected,
	 * whichever first has both a playlist and the service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private static final int DIALOG_SHOWING_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String CS_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String CS_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String CS_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String CS_LAST_BAD_HTML = "LastBad7Html";
	private static final String playlistId = "Audio440821/playlist_866189_417767_440821";
	/**
	 * Created during construction on the main thread, so runnables posted to it run there. The
	 * info callbacks use it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	static final String CS_STATUS_TEXT = "StatusText";

	// Blinks the elapsed-time label while playback is paused.
	private BlinkTimer ticker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// Each tick flips the visibility, so the label blinks at the BlinkTimer's period.
				if (tickerVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				tickerVisible = !tickerVisible;
			}
		}
	});

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * i records whether the item was handled: 1 returns true at once, and 0 passes the item on to
	 * the superclass. The shuffle items set 0 after changing the mode. The repeat items set 0 only
	 * when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int i;
		int groundId = menuItem.getItemId();
		// The go-to-current-track item only shows a toast saying there is no current track.
		if (groundId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			i = 1;
		} else if (groundId == R.id.refresh) {
			// Refresh first saves the scroll position and player state, then asks the manager to
			// rebuild the playlist from the resource arrays.
			savePlaybackState();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();
			i = 1;
		} else if (groundId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			i = 1;
		} else if (groundId == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			i = 0;
		} else if (groundId == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			i = 0;
		} else if (groundId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				i = 1;
			} else {
				i = 0;
			}
		} else if (groundId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				i = 1;
			} else {
				i = 0;
			}
		} else if (groundId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				i = 1;
			} else {
				i = 0;
			}
		} else if (groundId == R.id.share) {
			// The share text comes from the service when it is prepared: its now-playing text,
			// unless that is empty or the no_track string, plus the item's URI when the item is
			// remote. Otherwise the local current item is used, and a sentence naming the app
			// label is the last fallback. Example: now-playing text "Song" with a remote URI u
			// gives the listening_to sentence for "Song", then a space and u.
			String string = "";
			if (audioService != null && audioService.isPrepared()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					string = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem tmpTrack = audioService.getCurrentItem();
				if (tmpTrack != null && tmpTrack.isRemote()) {
					if (string.length() > 0) {
						string = string + " ";
					}
					string = string + tmpTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				string = getListeningText(playlist.getCurrentItem());
			}
			if (string.length() == 0) {
				string = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, string);
			startActivity(shareIntent);
			i = 1;
		} else {
			i = 0;
		}
		if (i == 0) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the scroll position and playback state whenever the screen leaves the foreground, and
	 * clears the flag set in onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Writes to the activity's private preferences the first fully visible row, or 0 when the
	 * layout manager returns -1 because no row is fully visible. With a playlist it also writes
	 * the player state name and the current index. commit writes synchronously, so the values are
	 * on disk before the screen is paused.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(CS_LIST_INDEX, firstVisible);
					if (playlist != null) {
						edit.putString(CS_PLAYER_STATE, playlist.playerState.name());
						edit.putInt(CS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True when the bound service holds the playlist shown here, by isSameAs. This is the gate for
	 * prev and next, the service broadcasts, the seek bar and the play/pause buttons.
	 */
	private boolean isServiceOnPlaylist() {
		return audioService != null && playlist != null && playlist
				.isSameAs(audioService.getPlaylist());
	}

	private static final String CS_LIST_INDEX = "listIndex";
	private static final String CS_PLAYER_STATE = "playerState";
	private static final String CS_CURRENT_TRACK = "currentTrack";

	/**
	 * Called from the metadata task callbacks. It clears the pending lookup and posts the dialog
	 * work to the main thread. Without metadata (null or the empty instance) the title is the item
	 * title alone. With metadata, the song title is added after a blank line and a block of stream
	 * statistics is built. Artist, album and year are set empty, so onPrepareDialog hides those
	 * sections.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String string = "";
					String shout;
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						shout = string;
					}
					else {
						String lineSep = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline and anything else as online. Each
						// statistic takes its own line, joined with the platform line separator.
						shout = getString(metadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shout;
					trackInfoArtist = string;
					trackInfoAlbum = string;
					trackInfoYear = string;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOWING_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the sharing sentence. Without a title, the URI is used. With a title, the non-empty
	 * album, artist and year are joined by commas inside parentheses, and remote items get their
	 * URI added after a space. Example: title "Song", album "A", year "Y", no artist, remote URI u
	 * gives "Song (A, Y) u" inside the listening_to string. A null item gives the string with
	 * empty text.
	 */
	private String getListeningText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title == null || title.length() <= 0) {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					text = audioItem.uri;
				}
			} else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text = text + album;
						if (hasArtist) {
							text = text + ", " + artist;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasArtist) {
						text = text + artist;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				} else {
					text = title;
				}
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Tints the shuffle button: secondary color when sequential, primary when shuffling. The
	 * SHUFFLE case keeps the current drawable and changes only the tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			case SHUFFLE:
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}

	/**
	 * Shows the repeat mode: the single-repeat icon for ONE_TRACK and the plain repeat icon
	 * otherwise. Either repeat mode is tinted primary, and OFF is tinted secondary.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				return;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the local playlist and the service's playlist, shuffling each
	 * when the mode is SHUFFLE. The service's list is reshuffled only when there is no local
	 * playlist or hasSameOrder says its order differs from the freshly shuffled local one. The
	 * mode name is then stored under PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// This local variable hides the field, so the screen's own list is reached through
		// this.playlist below.
		Playlist playlist;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		} else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
				playlist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE, shuffleMode.name());
				edit.commit();
			}
		}
		// The options-menu path passes null, so choosing a mode there shows no toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Shared preferences named by AUDIO_ACTIVITY_PREFS in private mode 0. They hold the shuffle
	 * and repeat modes, apart from the per-activity getPreferences file used for scroll and track
	 * state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(AUDIO_ACTIVITY_PREFS, 0);
	}

	private static final String AUDIO_ACTIVITY_PREFS = "com.Mivorio.suara.mobilelegend.AudioActivity";

	/**
	 * Sends the repeat mode to the service through its setter and to the local playlist's field,
	 * updates the indicator, and stores the mode name under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Reuses one Toast, so quick mode changes replace the shown text instead of queueing new
	 * toasts.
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

	/**
	 * OK and Cancel share the same click listener, which tells them apart by the which argument
	 * (-1 positive, -2 negative). Dismissing the dialog without a button calls the cancel listener
	 * instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playback is on and the service
	 * holds this playlist, so while another playlist plays, play is shown here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingAndOnService = isPlaying && isServiceOnPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingAndOnService) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingAndOnService) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null URL other than the last one recorded as giving a bad HTML reply.
	 * onPrepareDialog uses it to skip a metadata fetch for that URL.
	 */
	private boolean isNewHtml(String str) {
		return str != null && !str.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service and a non-empty file name whose cache path exists on
	 * disk. CacheSyncTask uses it to check the cached flags.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Brings the given playlist in line with the one the service is playing and hands it to the service.
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's playlist is not this screen's instance but isSameAs the new
				// list, the new list's cursor is moved to the track the service is playing. The
				// service's own index is used if its item matches the service's current item.
				// Otherwise the item is looked up by equality, then by URI, and an index that is
				// not found leaves the cursor unchanged.
				if (!servicePlaylist.isIdentical((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A different playlist stays with the service: returning here skips
						// setPlaylist, so the service keeps what it plays.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list before the list is
				// handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Mirrors service broadcasts into the controls and ignores every one while the service holds
	 * another playlist. STATE_CHANGED updates the buttons, blink and seek bar by state and
	 * repaints the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
	 * title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio440821.this.isServiceOnPlaylist()) {
				return;
			}

			if ("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED".equals(action)) {
				String audioServiceState = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE");
				intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
				// and NullPointerException when the extra is missing.
				AudioService.PlaybackState audioServiceState2 = AudioService.PlaybackState.valueOf(audioServiceState);

				switch (audioServiceState2) {
					// Preparing already shows the pause button and resets the bar and elapsed time
					// to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideStatusTicker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						hideStatusTicker();
						break;
					// Paused starts the blinking elapsed time; Preparing, Playing and Stopped stop
					// it.
					case Paused:
						updatePlayPauseButtons(false);
						showStatusTicker();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						hideStatusTicker();
						// Stopped clears the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				int pos;
				if ("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						pos = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setTimeCurrentText(TimeFormatter.format(pos));
					}
				} else if ("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String status = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. While the service is stopped and the
					// title is not no_track, the incoming text is replaced by an empty title.
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
					Audio440821.this.setTrackTitle(status);
				} else if (!"com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED".equals(action)
						&& "com.Mivorio.suara.mobilelegend.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio440821.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Any cache broadcast cancels a running sync and starts a new CacheSyncTask. A cancelled task
	 * skips its repaint, so the newest pass is the one that repaints the list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio440821.this;
			cacheSyncTask.execute();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Reconciles the cache state of every track with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by whoever creates the task, before execute. The background pass reads the
		 * activity's playlist and services through it.
		 */
		Audio440821 activity;

		/**
		 * Walks every row and returns whether it changed any cache status. With the player bound
		 * it also starts queued downloads when auto-download is on, resets stale PLAYING or
		 * STREAMING rows to STOPPED, and sets the current row to STREAMING, PLAYING or PAUSED from
		 * the service. Without the player only the cached flags are checked against the disk. The
		 * loop stops early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist activityPlaylist = activity.playlist;
			boolean cached = false;
			if (activityPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean preloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isOnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isOnPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// AudioItem.empty() stands in when the service plays another playlist, so
						// no row is treated as the current track.
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					cached = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String source = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentItem);
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(source);
								// A cached flag survives only if caching is on and the file
								// exists. A DOWNLOADED entry becomes cached when its file is
								// present and otherwise falls back to NONE. Example: caching off
								// and a DOWNLOADED item with its file on disk gives NONE.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setCached(source, false);
										cached = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(source, true);
									} else {
										activity.audioCacheService.setStatus(source, CacheState.NONE);
									}
									cached = true;
								}
								CacheState state = cacheItem.state;
								// Queued items are sent to download only with auto-download on.
								// Otherwise, a PLAYING or STREAMING mark on any row that is not
								// the service's current track is reset to STOPPED.
								if (preloadEnabled && state == CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadAudio(audioItem.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isOnPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(source, CacheState.STOPPED);
									cached = true;
								}
							}
							// The current row's state follows the service. When the service is
							// neither playing nor paused, the row is left alone and the loop moves
							// to the next row without setting the changed flag.
							if (isOnPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(source, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(source, CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(source, CacheState.PAUSED);
								}
								cached = true;
							}
						}
					}
				} else {
					// Without the player bound, each row's cached flag and DOWNLOADED state are
					// checked against the disk in the same way, and rows that need no change are
					// skipped with continue.
					int size = activity.playlist.size();
					cached = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String source = audioItem.uri;
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(source);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(source, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(source, true);
									} else {
										activity.audioCacheService.setStatus(source, CacheState.NONE);
									}
								}
								cached = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed for the raw AsyncTask; onPostExecute unboxes it.
			return Boolean.valueOf(cached);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and repaints the list only after a pass that changed something
		 * and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;
			if (isCancelled() || !changed || activity.recyclerView == null) {
				return;
			}
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED install the manager's shared playlist
	 * with the stored modes, sync it with the service and repaint the list; LOADED also saves the
	 * list back and refreshes the seek bar. NOT_LOADED starts an expand from the resource arrays.
	 * ERROR hides the refresh spinner only for a failed expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;
			String action = intent.getAction();
			boolean pushToService;
			if ("com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service receives the new list when
				// it has none, or when it already holds the screen's old list. Example: a service
				// playing another screen's playlist gives false and keeps playing it.
				pushToService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio440821_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isServiceOnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						showStatusTicker();
					}
				}
			} else if ("com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				pushToService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio440821_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshing();
			} else if (!"com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Looked up the first time it is needed and then cached.
	 */
	private void setTimeCurrentText(String str) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(str);
		}
	}

	private void setTimeTotalText(String str) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(str);
		}
	}

	/**
	 * Also stores the text in statusText, which is saved across recreation and compared with
	 * no_track elsewhere.
	 */
	private void setTrackTitle(String str) {
		statusText = str;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(str);
		}
	}

	/**
	 * Makes row i current, hands the playlist to the service and sends PLAY with the index. If the
	 * service is not bound yet, the same intent is used to bind and the seek bar updates on
	 * connection; otherwise the seek bar updates now. Nothing is sent when the adapter has no item
	 * at i or there is no service.
	 */
	private void playTrack(int i) {
		AudioItem audioItem = null;
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			audioItem = (AudioItem) playlistAdapter.getItem(i);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", i);
			startService(intent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Puts the seek bar at 0 and the elapsed time at 0:00, looking the bar up if it is not cached.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrentText("0:00");
	}

	private void showStatusTicker() {
		if (ticker != null) {
			ticker.start();
		}
	}

	/**
	 * Stopping the blink also forces the label visible, because the last tick may have hidden it.
	 */
	private void hideStatusTicker() {
		if (ticker != null && timeCurrentView != null) {
			ticker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes the spinner off the refresh item and forgets any request that was put off until later.
	 */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * Reads the stored mode, with OFF as the default when none is stored. valueOf throws
	 * IllegalArgumentException for a stored name that is no longer a constant. The playlist and
	 * service are asked only when no preferences object is available.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode mode = null;
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (mode != null) {
			return mode;
		}
		if (playlist != null) {
			return playlist.repeatMode;
		}
		if (audioService != null) {
			return audioService.getRepeatMode();
		}
		return RepeatMode.OFF;
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode != null) {
			return shuffleMode;
		}
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		if (audioService != null) {
			return audioService.getShuffleMode();
		}
		return ShuffleMode.SEQUENTIAL;
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio440821_activity_title);
	}

	/**
	 * Asks the shared checker, passing this activity and the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio440821.parentChecker.isReachable(Audio440821.this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the write-settings screen (code 50). If the permission is now held, the stored
	 * request resumes at the storage-permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermType != -1) {
					requestPermissionForSet(pendingPermRequest, pendingPermType);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates the two managed dialogs. The info dialog inflates audio_track_info into
	 * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads for its scroll
	 * offset; closing it by OK or by cancel clears showingTrackInfo so it is not restored. The
	 * progress dialog, when cancelled during a lookup, cancels the task and removes itself so the
	 * next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SHOWING_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
		case DIALOG_GETTING_TRACK_INFO: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs before each showing of a managed dialog. For the info dialog it fills each section and
	 * hides a section's heading, rule and text when its value is empty. For the progress dialog it
	 * starts the lookup: live streams use MetadataTask unless their URL last gave bad HTML, assets
	 * are read by AssetInfoTask from the playlist folder, and other items use RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOWING_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Posting to the scroll view waits until it has been laid out, so scrollTo
						// can reach the saved offset.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem trackItem = this.pendingTrack;
			if (trackItem != null) {
				// Live-stream branch: a URL that last gave bad HTML skips the network and shows
				// the dialog with empty metadata.
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						this.pendingTrack = trackItem;
						MetadataTask.ExpansionListener metadataCallback = new MetadataTask.ExpansionListener() {
							@Override
							public void onError(String htmlResponse, int code) {
								// The url of a bad HTML response (codes -1 and -3) is remembered, and
								// that field is what isNewHtml compares against. onMetadata follows.
								if (code == MetadataTask.ERROR_HTML || code == MetadataTask.ERROR_HTTP) {
									lastBadHtml = htmlResponse;
								}
							}

							public void onMetadataFailed(Exception exception) {
								showTrackInfo(trackItem, StreamMetadata.empty());
							}

							@Override
							public void onMetadata(StreamMetadata metadata) {
								showTrackInfo(trackItem, metadata);
							}
						};
						MetadataTask metadataTask = new MetadataTask(metadataCallback);
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{trackItem.uri});
						return;
					}
					showTrackInfo(trackItem, StreamMetadata.empty());
					return;
				}
				this.pendingTrack = trackItem;
				// Both callbacks post to the main thread before touching the dialogs. Failure only
				// removes the progress dialog. Success fills the fields from the task's values,
				// falls back to the item's title and description, and uses empty strings for a
				// missing artist, album or year.
				TrackInfoCallback infoCallback = new TrackInfoCallback() {
					public void onInfoFailed(Exception exception) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								pendingTask = null;
								pendingTrack = null;
							}
						});
					}

					@Override
					public void onTrackInfo(final TrackInfo info) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								pendingTask = null;
								pendingTrack = null;
								if (info == null) {
									return;
								}
								String title = info.title;
								trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
								String artist = info.artist;
								trackInfoArtist = artist != null ? artist : "";
								String album = info.album;
								trackInfoAlbum = album != null ? album : "";
								String year = info.year;
								trackInfoYear = year != null ? year : "";
								trackInfoShoutcast = "";
								String description = info.description;
								trackInfoDescription = description != null ? description : trackItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_SHOWING_TRACK_INFO);
							}
						});
					}
				};
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					pendingTask = assetTask;
					try {
						String uri = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets sit under the playlist folder when one is set. Example: folder
						// "f" and uri "a.mp3" open "f/a.mp3"; with no folder, or an empty one, the
						// uri is opened as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						this.pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showToast(getString(R.string.error_could_not_get_selected_item));
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
				pendingTask = remoteTask;
				remoteTask.execute(new String[]{trackItem.uri});
				return;
			}
			// With no pending track, the progress dialog is removed and an error toast is shown.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						showToast(getString(R.string.error_could_not_get_selected_item));
					}
				});
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored modes. Any repeat
	 * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Rebuilds the control strip from the service. When the service holds this playlist the bar is
	 * enabled. If the service is prepared, the bar's max is the duration, the progress and both
	 * time labels follow position and duration (-1 shows 0:00), and progressTicker is posted for
	 * one second later while playing. User drags seek the service. Otherwise the bar is disabled
	 * and reset, the title reads no_track and the list is repainted.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServiceOnPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or it reads
					// no_track, so a title set by a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrentText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotalText(TimeFormatter.format(duration));
					} else {
						setTimeTotalText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek. The ticker's setProgress also calls this listener,
						// but with fromUser false.
						if (fromUser && audioService != null) {
							if (isServiceOnPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrentText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setTimeCurrentText("0:00");
			setTimeTotalText("0:00");
			setTrackTitle(getString(R.string.no_track));
			hideStatusTicker();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Posted through the seek bar, so it runs on the main thread. It stops posting itself once the
	 * service is no longer playing.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * On connect it takes the service from the binder's reference, refreshes the controls and
	 * reconciles the playlists. A missing or empty service playlist receives this one. When both
	 * are the same playlist, the screen adopts the service's instance and passes it to the
	 * adapter. Any auto-play request then runs: an index request first, otherwise the play-first
	 * flag.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isServiceOnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				showStatusTicker();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}
	};

	/**
	 * Asks the manager to load the playlist JSON file, passing maxAge. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.action.LOAD", null, this, Audio440821_PlaylistManager.class);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440821_playlist.json");
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * On connect the cache service is pointed at audio_cache.dat and merged with this screen's
	 * Audio440821_cache.dat. A sync pass then starts so the rows show cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			audioCacheListener = null;
		}

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio440821_cache.dat");
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio440821.this;
			cacheSyncTask.execute();
		}
	};

	/**
	 * Starts an EXPAND of the resource arrays with saving afterwards, and shows the spinner. The
	 * result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio440821_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// This name must stay the same literal as playlistId. Playlists built here and in onCreate
		// are compared with the service's playlist through isSameAs.
		builder.name = "Audio440821/playlist_866189_417767_440821";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The manager is seeded with an empty playlist that carries the name, the modes and the
		// owner class (as id). It then fills the playlist from the resource arrays passed below.
		Audio440821_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440821_track_files);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440821_track_titles);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440821_track_descriptions);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440821_track_types);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440821_playlist.json");
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}

	/**
	 * Creates the adapter on the first call, passing this activity three times, or otherwise swaps
	 * its playlist. It then scrolls back to the saved row. A pending auto-play runs when the
	 * service is stopped, or paused on another playlist. Example: autoPlayTrack 3 with the service
	 * stopped plays row 3 and resets the request to -1. Without both a playlist and a service, the
	 * requests are kept for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio440821
						)
				);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int listIndex = prefs.getInt(CS_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean onPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !onPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (!autoPlayPending) {
					return;
				} else {
					boolean onPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !onPlaylist)) {
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shows the spinner on the refresh item when the menu exists. Otherwise it records the request
	 * in refreshInProgress for onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Stops the blink, cancels a running lookup and drops the service reference before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (ticker != null) {
			ticker.stop();
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Turns the sound types used by setAsSound into display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * False only when telephony reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
	 * having a phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	private static final String CS_AUTO_PLAY_TRACK = "AutoPlayTrack";

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reads the player type preference and binds the player and cache services once per start,
	 * with bindRequested preventing a second bind. It registers each of the four local receivers
	 * that is not registered yet, then refreshes the controls. Both binds use BIND_AUTO_CREATE, so
	 * the services are created if they are not running.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerStreamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.LOADED");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		updateSeekBar();
	}

	/**
	 * When the screen comes back from stopped, an expandable playlist is refreshed according to
	 * the manager's stored status: EXPANDED starts a new expand and SAVED a load with the 86400000
	 * age. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio440821_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The manager reads the list from its shared slot, so the slot is set before the SAVE intent
	 * starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.action.SAVE", null, this, Audio440821_PlaylistManager.class);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440821_playlist.json");
		Audio440821_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A swatch of -1 leaves the control strip's background unchanged, while the theme color is
	 * reapplied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor2) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(themeColor2);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Finds the primary color: the given one, else the toolbar_theme's primary, else the current
	 * primaryColor. The secondary color is derived from the same theme. Play, pause, prev, next
	 * and the labels get the primary tint, and the shuffle and repeat indicators get the
	 * secondary.
	 */
	private void applyToolbarTheme(int color) {
		int toolbarTheme;
		if (color == -1) {
			toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			} else {
				color = primaryColor;
			}
		}
		primaryColor = color;
		secondaryColor = primaryColor;
		int secondaryTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (secondaryTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, secondaryTheme), primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, and cancels the sync task. It
	 * unbinds both services when the player is bound and unregisters the receivers. It also drops
	 * the title and seek bar references so they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio440821_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
	}

}
