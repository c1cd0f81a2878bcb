/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the incoming intent's action, and reports each outcome to in-process
 * listeners through local broadcasts. The last loaded or expanded playlist sits in a static field
 * that callers read and set directly, and expand and save jobs use it as their input. The progress
 * of the current job is persisted to shared preferences, so other components can query it through
 * the static status helpers without binding to the service. A cancel intent is caught in
 * onStartCommand, before it is queued, and it flags the running loader and expander so the job in
 * progress ends with a cancelled status. An expand job can go on to save the expanded playlist
 * when a filename and the save flag are supplied.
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

public class Audio440796_PlaylistManager extends IntentService {
   private static final String ACTION_LOAD_PLAYLIST = "com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND_PLAYLIST = "com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE_PLAYLIST = "com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.action.CANCEL";
   private static final String BROADCAST_ERROR = "com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.ERROR";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String EXTRA_FILENAME = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_STATUS = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS";
   private static final String EXTRA_MAX_AGE = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Shared by every instance and by the static accessors; it is replaced only by the loaded and
    * expanded broadcast helpers, just before their broadcasts are sent.
    */
   private static Playlist currentPlaylist;
   /**
    * Mirrors the value setStatus last persisted, and the broadcast helpers copy its name into the
    * status extra; it is volatile because onDestroy reads it on the main thread while the worker
    * thread writes it.
    */
   private volatile PlaylistStatus status;
   /**
    * Both job objects are volatile because onStartCommand and onDestroy cancel them from the main
    * thread while the worker thread is using them; loader is replaced by each load and by each
    * save.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set on the main thread by a cancel intent and read by the load and expand paths on the worker
    * thread.
    */
   private volatile boolean cancelled;

   public Audio440796_PlaylistManager() {
      super("Audio440796_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
    * accepted.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio440796_PlaylistManager.class);
      result.putExtra(EXTRA_FILENAME, filename);
      result.putExtra(EXTRA_MAX_AGE, 0L);
      return result;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * These helpers read the persisted status rather than the instance field, so they work from any
    * component with a context. EXPANDING counts as loading too, so during an expand job both
    * isLoading and isExpanding return true.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While a save is running the loader is left alone so the write can finish; a loader that is
      // loading is marked cancelled instead.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent == null) {
         return;
      }

      String action = intent.getAction();
      if(ACTION_LOAD_PLAYLIST.equals(action)) {
         this.setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // The fallback of 86400000 ms (one day) applies only when the extra is absent;
         // createLoadIntent supplies 0.
         long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
         if(filename != null && !"".equals(filename)) {
            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Cancellation is checked again after loading, because a cancel intent may have
            // arrived meanwhile; a cancelled job reports CANCELLED_LOADING even if a playlist was
            // read.
            if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
               if(playlist != null) {
                  this.broadcastPlaylistLoaded(filename, playlist);
               } else {
                  // A null result carries the status loadPlaylist set, such as STALE or NOT_FOUND,
                  // so listeners can tell an expired file from a missing one.
                  this.broadcastPlaylistNotLoaded(filename);
               }

            } else {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
            }
         } else {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
         }
      } else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
         this.setStatus(PlaylistStatus.EXPANDING);
         // Copied to a local so the whole job works on one object even if the static field is
         // replaced meanwhile.
         Playlist playlist = currentPlaylist;
         if(playlist == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         String playlistId = playlist.id;
         int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Both the save flag and a non-empty filename are needed; a null filename passes this
         // test, but savePlaylist then rejects it with ERROR_SAVING.
         boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         Playlist expandedPlaylist = null;
         if(this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.id);
            return;
         } else if(playlist != null) {
            Resources resources = this.getResources();
            if(resources != null) {
               // A new builder for each job, kept in the field so a cancel intent can reach it.
               // The metadata is copied from the source playlist, then tracks are added from four
               // parallel resource arrays.
               this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
               if(this.expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistBuilder builder = this.expander;
                  builder.title = playlist.title;
                  builder.description = playlist.description;
                  builder.imageUrl = playlist.imageUrl;
                  builder.author = playlist.author;
                  expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
               }
            }
         }

         // The builder may be cancelled from the main thread during addTracks or build, so this
         // check runs before success is reported.
         if(this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
         }

         if(expandedPlaylist != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the source playlist, while the broadcast helper below stores the
            // expanded one as current.
            AudioService.onPlaylistExpanded(playlist);
            this.broadcastPlaylistExpanded(expandedPlaylist);
            if(saveAfterExpanding) {
               this.savePlaylist(expandedPlaylist, filename);
            }
         } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
         }
      } else if(ACTION_SAVE_PLAYLIST.equals(action)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Saves whichever playlist is current when this job runs, not when the intent was sent.
         this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if(ACTION_CANCEL.equals(action)) {
         // Cancellation is handled in onStartCommand.
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so a cancel reaches the running
      // job instead of waiting behind it. The cancel intent is still passed on to be queued, and
      // onHandleIntent does nothing with it.
      if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader == null) {
         return null;
      } else {
         try {
            // The time is taken before the load so age is measured from the request. With maxAge
            // 86400000, a timestamp 1000 ms earlier gives age 1000 and passes, while a timestamp
            // in the future gives a negative age and counts as stale.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null without a status change; onHandleIntent then sets
            // CANCELLED_LOADING.
            if(this.loader.isCancelled() || this.loader.isFailed()) {
               if(!this.loader.isCancelled()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            long age = now - this.loader.timestamp;
            if(maxAge > 0L && (age < 0L || age > maxAge)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            // The playlist is read only after the load, cancel and age checks have passed.
            playlist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }

         return playlist;
      }
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // The new loader wraps the playlist, and with status SAVING, onDestroy leaves it running.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader == null) {
         return;
      }

      try {
         this.loader.save(this, filename);
         this.setStatus(PlaylistStatus.SAVED);
         this.broadcastPlaylistSaved(filename);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }

   }

   /**
    * Sets the field, then persists the name under the STATUS key in the preferences file that
    * getStatus reads; commit writes synchronously on the calling thread, and mode 0 is private.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences sp = this.getSharedPreferences("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager", 0);
      if(sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }

   }

   /**
    * The status extra comes from the field, so setStatus must be called first; the filename and
    * playlist id are added only when they are not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if(filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if(playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
      if(playlist != null) {
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
         intent.addCategory("android.intent.category.DEFAULT");
         // Replacing the current playlist here means listeners that read it when they get the
         // broadcast see the expanded version.
         currentPlaylist = playlist;
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         this.broadcastManager.sendBroadcast(intent);
      }

   }

   private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
      if(playlist != null) {
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_LOADED);
         intent.addCategory("android.intent.category.DEFAULT");
         currentPlaylist = playlist;
         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         this.broadcastManager.sendBroadcast(intent);
      }

   }

   private void broadcastPlaylistNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_STATUS, this.status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
    * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = context.getSharedPreferences("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager", 0);
      if(sp != null && sp.contains("STATUS")) {
         result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * The action and broadcast constants begin with this prefix; the extra keys use a different
    * prefix and do not.
    */
   public static String getActionPrefix() {
      return "com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.";
   }
}
