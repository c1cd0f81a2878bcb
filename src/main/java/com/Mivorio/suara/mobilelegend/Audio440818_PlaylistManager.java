/*
 * Background worker that loads, expands and saves one shared playlist, handling one intent at a
 * time on the IntentService worker thread. Each action stores its progress in a status that is
 * persisted to shared preferences, so other components can poll it through the static getStatus
 * helpers. Each action also announces its outcome with a local broadcast carrying the filename
 * and/or playlist id. The loaded or expanded playlist is kept in a static field that later SAVE
 * and EXPAND intents read, so those intents need an earlier LOAD or setCurrentPlaylist. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it flags the running loader or
 * builder while the worker is busy.
 */
package com.Mivorio.suara.mobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio440818_PlaylistManager extends IntentService
{
   public static final String ACTION_PREFIX = "com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.";
   /**
    * Shared by every instance and by the static accessors, so it outlives a single service
    * instance within the process; LOAD and EXPAND replace it on success, and SAVE and EXPAND read
    * it.
    */
   private static Playlist currentPlaylist; 

   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
 
   public static final String EXTRA_FILENAME = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_STATUS = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS";
   public static final String EXTRA_FILES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS";

   public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   public static final String PREFS_NS = "com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager";
   public static final String PREFS_KEY_STATUS = "STATUS";

   /**
    * Mirrored into shared preferences by setStatus; broadcastError and the not-loaded broadcast
    * report this field.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * These fields are written on the worker thread and read or changed by onStartCommand and
    * onDestroy on the main thread, hence volatile.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder builder;
   /**
    * Set in onCreate, which runs before any onHandleIntent call, so every broadcast below can use
    * it; delivery stays within this app's process.
    */
   private LocalBroadcastManager broadcastManager;

   public Audio440818_PlaylistManager()
   {
      // The name is given to the worker thread that runs onHandleIntent.
      super("Audio440818_PlaylistManager");
   }

   static Intent buildLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio440818_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of zero switches off the staleness check in loadPlaylist, so a playlist of any
      // age is accepted; intents without this extra get one day instead.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the playlist only when the load neither failed nor was cancelled and, for a positive
    * maxAge, is not stale. The fresh loader is stored in the field so a cancel can reach it. Every
    * null result leaves a matching status behind, except a cancelled load, which keeps LOADING for
    * onHandleIntent to replace.
    */
   private Playlist loadPlaylist(final String filename, final long maxAge)
   {
      loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (loader != null)
      {
         PlaylistStatus errorStatus;
         try
         {
            // The time is taken before loading, so the age is measured from when the request
            // began. Example: maxAge 86400000 and a loader timestamp two days old give elapsed
            // 172800000, which exceeds the limit and yields STALE.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed())
            {
               long elapsed = now - loader.timestamp;
               // a positive max age rejects playlists that are too old or dated in the future
               if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge))
               {
                  setStatus(PlaylistStatus.STALE);
                  return null; 
               }
               playlist = loader.readPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // The audio service is told before onHandleIntent stores the playlist and sends the
               // loaded broadcast.
               AudioService.onPlaylistLoaded(playlist);
            }
            else if (!loader.isCancelled())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // map a missing file to NOT_FOUND rather than to a generic loading error.
            errorStatus = PlaylistStatus.NOT_FOUND;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }
         setStatus(errorStatus);
      }
      return playlist;
   }

   /**
    * Returns the playlist load status according to shared preferences.
    * 
    * @param context context from which to access shared preferences
    * @return the playlist load status from shared preferences
    */
   static PlaylistStatus getStatus(final ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Reading preferences rather than the instance field lets callers outside the service, or
      // after it has stopped, see the last status.
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NS, 0);
      if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
      {
         // The stored string must name a PlaylistStatus constant, as setStatus writes it; the
         // default is not reached because contains was checked first.
         status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   static void setCurrentPlaylist(final Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Writes the playlist to the named file through a loader wrapping it. A null playlist, or a
    * null or empty filename, yields ERROR_SAVING and an error broadcast without touching storage.
    * Success sets SAVED and broadcasts the filename; an IOException falls through to the same
    * error path.
    */
   private void savePlaylist(Playlist playlist, final String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field; onDestroy leaves it running while status is SAVING so a write in
      // progress is not cut off.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
         return;
      }
      try
      {
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         Intent intent = new Intent();
         intent.setAction(ACTION_PLAYLIST_SAVED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(intent);
         return;
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);  
   }

   /**
    * Updates the field first, then writes the name with commit, which blocks until stored, so a
    * getStatus call right afterwards sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(PREFS_NS, 0);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREFS_KEY_STATUS, status.name());
            editor.commit();
         }
      }
   }
   
   private void broadcastError(final String filename, final String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Reports the current status field, so each caller sets the specific error status before
      // calling this.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(final ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(final ContextWrapper context)
   {
      PlaylistStatus currentStatus = Audio440818_PlaylistManager.getStatus(context);
      // EXPANDING counts as loading here and also as busy in isBusy, while a plain LOADING is not
      // busy.
      return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
   }
   
   static boolean isBusy(final ContextWrapper context)
   {
      PlaylistStatus currentStatus = Audio440818_PlaylistManager.getStatus(context);
      return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left to finish; a load is cancelled by setting the loader state
      // directly, and a builder through cancel.
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null && (loader.isRunning() || loader.isPending()))
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (builder != null && (builder.isRunning() || builder.isPending()))
      {
         builder.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is stored before the filename is checked, so pollers see activity at once;
            // the branches below replace it with the outcome.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge;
            // defaults to one day
            maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAge);
               // Cancellation is checked before the result, so a load cut short reports
               // CANCELLED_LOADING through ACTION_ERROR even if a playlist was returned.
               if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  Intent playlistIntent = new Intent();
                  playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
                  playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before broadcasting so that receivers can fetch it through
                  // getCurrentPlaylist.
                  currentPlaylist = playlist;
                  playlistIntent.putExtra(EXTRA_FILENAME, filename);
                  playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(playlistIntent);
               }
               else
               {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status is STALE, NOT_FOUND or ERROR_LOADING.
                  notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                  notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(notLoadedIntent);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);  
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the current playlist's id and name. Without one, the request
            // fails with ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
            Playlist data = currentPlaylist;
            if (data != null)
            {
               String playlistId = data.id;
               // Each extra names a string-array resource; the four arrays go to addTracks
               // together, as files, titles, descriptions and track types.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns saving off whatever the flag says.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist playlist = null;
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, data.id);  
                  return;
               }
               else if (data != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // Kept in the field so a CANCEL arriving during addTracks or build can call
                     // cancel on it.
                     this.builder = new Playlist.PlaylistBuilder(data.id, data.name);
                     if (this.builder != null)
                     {
                        String[] localFiles = resources.getStringArray(filesResId);
                        String[] localTitles = resources.getStringArray(titlesResId);
                        String[] localDescriptions = resources.getStringArray(descriptionsResId);
                        String[] localTrackTypes = resources.getStringArray(trackTypesResId);
                        playlist = this.builder.addTracks(localFiles, localTitles, localDescriptions, localTrackTypes).build();
                     }
                  }
               }
               // A cancel during building overrides any built result and reports
               // CANCELLED_EXPANDING with the playlist id.
               if (this.builder != null && this.builder.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
               if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // The service is passed the playlist the expansion started from, while
                  // currentPlaylist and the broadcast take the newly built one.
                  AudioService.onPlaylistExpanded(data);
                  if (playlist != null)
                  {
                     Intent playlistIntent = new Intent();
                     playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                     playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(playlistIntent);
                  }
                  // The save runs after EXPANDED is stored and broadcast, so the status moves on
                  // to SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist the last LOAD or EXPAND left; with none, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancellation is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
         // effect while an earlier intent is still being handled on the worker thread.
         if (ACTION_CANCEL.equals(intent.getAction()))
         {
            cancelled = true;
            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null)
            {
               builder.cancel();
            }
            // Stopping leads to onDestroy, which again cancels any loader or builder still running
            // or pending.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
