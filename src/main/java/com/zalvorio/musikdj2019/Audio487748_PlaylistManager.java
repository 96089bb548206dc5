/*
 * Runs playlist work on a background worker thread: it loads a playlist file, expands the current
 * playlist with tracks from string-array resources, and saves the current playlist. Results go out
 * as local broadcasts. Callers queue intents whose action is LOAD, EXPAND, SAVE or CANCEL, and
 * onHandleIntent dispatches all but CANCEL to the load, expand or save steps, which use
 * loadPlaylist and savePlaylist. Every step records its status through setStatus, both in a
 * volatile field and in private shared preferences, so the static isBusy, isLoading and
 * isExpanding checks can read it from other components. The loaded or expanded list is kept in the
 * static currentPlaylist, which EXPAND and SAVE then read. CANCEL takes effect in onStartCommand
 * on the main thread, where it sets a flag and cancels the live loader and expander.
 */
package com.zalvorio.musikdj2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487748_PlaylistManager extends IntentService
{
	// Our prefs name
	private static final String PM_PREFS = "com.zalvorio.musikdj2019.Audio487748.PlaylistManager";

	//-------------------------------------------------------------
	// PUBLIC STUFF
	//-------------------------------------------------------------
	
	/**
	 * @return The action prefix used to declare intents.
	 */
	public static String getActionPrefix()
	{
	  return "com.zalvorio.musikdj2019.Audio487748.PlaylistManager.";
	}
	
	/**
	 * @param context Your context.
	 * @return boolean True if a save or expand is in
	 * progress
	 */
	static boolean isBusy(ContextWrapper context)
	{
	  // Reads the persisted status rather than the instance field, so it answers even when no
	  // service instance is running; a plain LOADING status does not count as busy here.
	  PlaylistStatus status = readStatus(context);
	
	  if (status == PlaylistStatus.SAVING ||
	      status == PlaylistStatus.EXPANDING)
	    return true;
	  else
	    return false;
	}
	
	/**
	 * @param context Your context.
	 * @return boolean True if an expand is in
	 * progress
	 */
	static boolean isExpanding(ContextWrapper context)
	{
	  return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param context Your context.
	 * @return boolean True if a load or expand is in
	 * progress
	 */
	static boolean isLoading(ContextWrapper context)
	{
	  PlaylistStatus status = readStatus(context);
	  
	  if (status == PlaylistStatus.LOADING ||
	      status == PlaylistStatus.EXPANDING)
	    return true;
	  else
	    return false;
	}
	
	/**
	 * @return Current playlist (may be null).
	 */
	static Playlist getCurrentPlaylist()
	{
	  // Static so the list outlives each service instance, which IntentService stops once its
	  // queue is empty; a successful load or expand sets it.
	  return currentPlaylist;
	}
	
	/**
	 * @param playlist Current playlist (may be null).
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
	  currentPlaylist = playlist;
	}
	
	/**
	 * Builds an intent that loads the given playlist file
	 * without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
	  Intent intent;
	  
	  // An explicit intent aimed at this service, with no data URI.
	  intent = new Intent(LOAD, null, context, Audio487748_PlaylistManager.class);
	  intent.putExtra(EXTRA_FILENAME, filename);
	  // Zero means no age limit, because loadPlaylist accepts any age when maxAge <= 0; leaving
	  // the extra out instead gives the 24-hour default in onHandleIntent.
	  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	  return intent;
	}
	
	/**
	 * Load the playlist.
	 */
	static final String LOAD =
	  getActionPrefix() + "action.LOAD";
	
	/**
	 * Expand the current playlist.
	 */
	static final String EXPAND =
	  getActionPrefix() + "action.EXPAND";	

	/**
	 * Save the current playlist to file.
	 */
	static final String SAVE =
	  getActionPrefix() + "action.SAVE";
	
	/**
	 * Cancel the current load or expand.
	 */
	static final String CANCEL =
	  getActionPrefix() + "action.CANCEL";
	
	/**
	 * Playlist file to load.
	 */
	static final String EXTRA_FILENAME =
	  "com.zalvorio.musikdj2019.PlaylistManager" + ".extra.FILENAME";
	
	/**
	 * Max age of loaded playlist in milliseconds.
	 */
	 static final String EXTRA_MAX_AGE_MILLISECS =
	    "com.zalvorio.musikdj2019.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Res ID for filenames.
	 */
	static final String EXTRA_FILES_RES_ID =
	  "com.zalvorio.musikdj2019.PlaylistManager" + ".extra.FILES_RES_ID";

	/**
	 * Res ID for customized titles.
	 */
	static final String EXTRA_TITLES_RES_ID =
	  "com.zalvorio.musikdj2019.PlaylistManager" + ".extra.TITLES_RES_ID";

	/**
	 * Res ID for customized descriptions.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
	  "com.zalvorio.musikdj2019.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";

	/**
	 * Res ID for customized track type strings.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID =
	  "com.zalvorio.musikdj2019.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Whether or not to save the playlist after expanding.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
	  "com.zalvorio.musikdj2019.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
   
	/**
	 * Playlist id.
	 */
	static final String EXTRA_PLAYLIST_ID =
	  "com.zalvorio.musikdj2019.PlaylistManager" + ".extra.PLAYLIST_ID";

	/**
	 * Playlist loading status.
	 */
	static final String EXTRA_STATUS =
	  "com.zalvorio.musikdj2019.PlaylistManager" + ".extra.STATUS";
  
	/**
	 * A playlist was loaded.
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
	  getActionPrefix() + "broadcast.PLAYLIST_LOADED";	
	
	/**
	 * A playlist was not loaded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
	  getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";	
	
	/**
	 * A playlist was expanded
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED =
	  getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * A playlist was saved
	 */
	static final String BROADCAST_PLAYLIST_SAVED =
	  getActionPrefix() + "broadcast.PLAYLIST_SAVED";	
	
	/**
	 * An error was broadcast.
	 */
	static final String BROADCAST_ERROR =
	  getActionPrefix() + "broadcast.ERROR";
	
	private static Playlist currentPlaylist;
	
	public Audio487748_PlaylistManager()
	{
	  // IntentService uses this name for its worker thread.
	  super("Audio487748_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	  String action;
		    	    
	  if (intent != null)
	  {
	    action = intent.getAction();
	    
	    // Handled here because onStartCommand runs on the main thread while onHandleIntent runs
	    // queued intents one at a time, so a CANCEL handled there would only run after the current
	    // load or expand had finished.
	    if (CANCEL.equals(action))
	    {
	      cancelled = true;
	      // The load path checks loader.isCancelled() afterwards and reports CANCELLED_LOADING.
	      if (loader != null)
	        loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		  if (expander != null)
		    expander.cancel();
		  stopSelf();
	    }
	  }
	  
      // The CANCEL intent is still queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate()
	{
      super.onCreate();
      // Local broadcasts reach only receivers registered in this app's process.
      broadcastManager =
        LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
      // Only release the loader if it isn't in the middle
      // of saving.
      if (status != PlaylistStatus.SAVING && loader != null)
        if (loader.isPending() || loader.isRunning())
          loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      
      // Do the same for the expander.
      if (expander != null)
        if ((expander.isRunning()) || (expander.isPending()))
          expander.cancel();
      
      // While status is SAVING the loader is left running so a save can finish, but the expander
      // is cancelled regardless of status.
      super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
	  String action = null;
	    	    
	  if (workIntent != null)
	  {
	    action = workIntent.getAction();
	  
	    if (LOAD.equals(action))
	    {
	      String filename;
	      long maxAge;
	      Playlist newPlaylist = null;
	      	      
	      // Set before anything else so that isLoading is true for the whole load.
	      setStatus(PlaylistStatus.LOADING);
	      filename = workIntent.getStringExtra(EXTRA_FILENAME);
	      // Max age of file in milliseconds (if not specified we
	      // go with a default of 24 hours).
	      maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 3600 * 1000));
	      	      
	      // A missing or empty filename fails at once; broadcastError leaves out the filename
	      // extra when it is null.
	      if (filename == null || "".equals(filename))
	      {
	        setStatus(PlaylistStatus.ERROR_LOADING);
	        broadcastError(filename, null);
	      }
	      else
	      {
	        // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; each cancellation
	        // check below overrides that with CANCELLED_LOADING.
	        newPlaylist = loadPlaylist(filename, maxAge);
	        if (cancelled)
	        {
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
	          broadcastError(filename, null);
	        } else if ((loader != null) && loader.isCancelled())
	        {
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
	          broadcastError(filename, null);
	        } else if ((expander != null) && expander.isCancelled())
	        {
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
	          broadcastError(filename, null);
	        } else
	        {
	          // A non-null list comes only from the FRESH path.
	          if (newPlaylist != null)
	          {
	            broadcastPlaylistLoaded(newPlaylist, filename);
	          } else
	          {
	            // A null list with no cancellation carries whatever status loadPlaylist left:
	            // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
	            // failure after opening.
	            Intent intent = new Intent();
	            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Receivers tell the cause apart by this enum name.
	            intent.putExtra(EXTRA_STATUS, status.name());
	            intent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(intent);
	          }
	        }
	      }
	    } else if (EXPAND.equals(action))
	    {
	      Resources resources;
	      Playlist newPlaylist = null;
	      Playlist prevPlaylist;
	      String filename;
	      int resTracks = 0;
	      int resTitles = 0;
	      int resDescriptions = 0;
	      int resTrackTypes = 0;
	      boolean autosave;
	        
	      // EXPANDING makes both isBusy and isLoading return true.
	      setStatus(PlaylistStatus.EXPANDING);
	      prevPlaylist = Audio487748_PlaylistManager.getCurrentPlaylist();
	      // Expansion builds on the list left by an earlier load or expand.
	      if (prevPlaylist == null)
	      {
	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        broadcastError(null, null);
	      }
	      else
	      {
	        resTracks = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        resTitles = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        resDescriptions = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        resTrackTypes = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        filename = workIntent.getStringExtra(EXTRA_FILENAME);
	        
	        // Autosave needs the flag and a non-empty filename; a null filename passes this test,
	        // but savePlaylist then rejects it and reports ERROR_SAVING.
	        autosave = (!"".equals(filename)) && (workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        
	        // The flag is checked before the build starts; return skips the building and the
	        // result handling.
	        if (cancelled)
	        {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, prevPlaylist.id);
	          return;
	        } else if (prevPlaylist != null)
	        {
	          resources = getResources();        
	          if (resources != null)
	          {
	            // The builder keeps the previous id and name, and the lines below copy basePath,
	            // flags, options and extras, so the expanded list carries the same identity and
	            // settings.
	            expander = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.name);
	            if (expander != null)
	            {
	              // Each resource ID defaults to 0 when its extra is absent, and the four arrays
	              // are passed together to addTracks.
	              String [] files = resources.getStringArray(resTracks);
	              String [] titles = resources.getStringArray(resTitles);
	              String [] descriptions = resources.getStringArray(resDescriptions);
	              String [] trackTypes = resources.getStringArray(resTrackTypes);
	
	              expander.basePath = prevPlaylist.basePath; 
	              expander.flags = prevPlaylist.flags;
	              expander.options = prevPlaylist.options;
	              expander.extras = prevPlaylist.extras;
	
	              newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            }
	          }
	        }
	        // A cancellation during the build takes precedence over any result it produced.
	        if ((expander != null) && expander.isCancelled())
	        {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, prevPlaylist.id);
	        } else if (newPlaylist != null)
	        {
	          // AudioService is handed the previous playlist, not the new one.
	          setStatus(PlaylistStatus.EXPANDED);
	          // Let the audio service know about the playlist
	          // being expanded.
	          AudioService.onPlaylistExpanded(prevPlaylist);
	          if (newPlaylist != null)
	          {
	            Intent intent = new Intent();
	            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            
                // Replaced before the broadcast, so receivers that call getCurrentPlaylist see the
                // expanded list.
                setCurrentPlaylist(newPlaylist);
	            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	            broadcastManager.sendBroadcast(intent);
	          }
	          // After an autosave the final status is SAVED or ERROR_SAVING, not EXPANDED.
	          if (autosave)
	            // This sets/broadcasts status as appropriate.
	            savePlaylist(newPlaylist, filename);
	        } else
	        {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, prevPlaylist.id);
	        }
	      }
	    } else if (SAVE.equals(action))
	    {
	      String filename;
	      Playlist playlist;
	      
	      // savePlaylist checks the playlist and filename itself, so a null current playlist ends
	      // in ERROR_SAVING.
	      setStatus(PlaylistStatus.SAVING);
	      playlist = Audio487748_PlaylistManager.getCurrentPlaylist();
	      filename = workIntent.getStringExtra(EXTRA_FILENAME);
	
	      savePlaylist(playlist, filename);
	    } else if (CANCEL.equals(action))
	    {
	      // Cancelling is handled in onStartCommand.
	    }
	  }
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored enum name
	 * under the key "STATUS" back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
	  SharedPreferences prefs;
	  PlaylistStatus invalidStatus;
	  String savedStatusName;
	  	  
	  invalidStatus = PlaylistStatus.UNKNOWN;
	    
	  prefs = context.getSharedPreferences(PM_PREFS,
	                                       MODE_PRIVATE);
	  if (prefs != null)
	    if (prefs.contains("STATUS"))
	    {
	      savedStatusName = prefs.getString("STATUS", invalidStatus.name());
	      return PlaylistStatus.valueOf(savedStatusName);
	    }
	
	  return invalidStatus;
	}
	
	/**
	 * The field supplies the status extra for this instance's broadcasts, and the preference
	 * serves the static readers.
	 */
	private void setStatus(PlaylistStatus status)
	{
      this.status = status;
      writeStatus("STATUS", status);
	}
	
	/**
	 * Keeps the new PlaylistFile in the loader field so that CANCEL and onDestroy can reach it
	 * while open runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
	  Playlist list;
	  
	  list = null;
	  loader = new Playlist.PlaylistFile();
	  if (loader == null)
	    list = null;
	  else
	    try
	    {
	      long createDate;
	  	  // Taken before open, so the age is measured from the start of this load.
	  	  createDate = System.currentTimeMillis();
	  	  loader.open(this, filename);
	
	      // A cancelled or failed open returns null and leaves the status unchanged.
	      if (loader.isCancelled() || loader.hasFailed())
	        list = null;
	      else
	      {
	        long age;
	        	         
	        // Example: with the default maxAge of 86,400,000 ms, a timestamp 3,600,000 ms older is
	        // FRESH and one 90,000,000 ms older is STALE; a timestamp later than createDate gives
	        // a negative age, which is STALE unless maxAge <= 0.
	        age = createDate - loader.timestamp;
	
	        if (maxAge <= 0  ||
	            (age >= 0 &&
	             age <= maxAge))
	        {
              // AudioService is told only after the status reads FRESH.
              list = loader.readPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
	          AudioService.onPlaylistLoaded(list);
	        }
	        else
	          // Too old
	          setStatus(PlaylistStatus.STALE);
	      }
	    } catch (FileNotFoundException e)
	    {
	      // This catch must come before the IOException one, since FileNotFoundException is a
	      // subclass of it.
	      list = null;
	      setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e)
	    {
          list = null;
	      e.printStackTrace();
	      setStatus(PlaylistStatus.ERROR_LOADING);
	    } 
	    
	  return list;
	}
	
	/**
	 * Replaces loader with a PlaylistFile wrapping the playlist, and onDestroy leaves it alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist,
	                           String filename)
	{
	  boolean success;
	  
	  success = false;
	  
	  if (playlist != null &&
		  filename != null &&
		  !"".equals(filename))
	  {
	    setStatus(PlaylistStatus.SAVING);
	    
        loader = new Playlist.PlaylistFile(playlist);
	    if (loader != null)
	    {
	      try
	      {
	    	loader.save(this, filename);
	    	success = true;
	      } catch (IOException e)
	      {
	        e.printStackTrace();
	      }
	    }
	  }
	  
	  // Any failure (null playlist, null or empty filename, or an IOException) ends as
	  // ERROR_SAVING with an error broadcast.
	  if (success)
	  {
	    setStatus(PlaylistStatus.SAVED);
	    broadcastPlaylistSaved(filename);
	  }
      else
	  {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	  }
	}
	  
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void writeStatus(String key,
	                         PlaylistStatus status)
	{
	  SharedPreferences prefs;
	  
	  prefs = getSharedPreferences(PM_PREFS, MODE_PRIVATE);
	  if (prefs != null)
	  {
	    SharedPreferences.Editor editor;
	    
	    editor = prefs.edit();
	    if (editor != null)
	    {
	      editor.putString(key, status.name());
		  editor.commit();
		}
	  }
	}
	
	private void broadcastPlaylistLoaded(Playlist list,
	                                      String filename)
	{
      Intent intent;
	
      intent = new Intent();
	  intent.setAction(BROADCAST_PLAYLIST_LOADED);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  
      // Set before sending, so receivers find the loaded list through getCurrentPlaylist.
      setCurrentPlaylist(list);
	  intent.putExtra(EXTRA_FILENAME, filename);
	  intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
	  broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
	  Intent intent;
	  
	  intent = new Intent();
	  intent.setAction(BROADCAST_PLAYLIST_SAVED);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  intent.putExtra(EXTRA_FILENAME, filename);
	  broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries the current status so receivers can tell which step failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename,
	                              String playlistId)
	{
	  Intent intent;
	  
	  intent = new Intent();
	  intent.setAction(BROADCAST_ERROR);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  intent.putExtra(EXTRA_STATUS, status.name());
	  if (filename != null)
	    intent.putExtra(EXTRA_FILENAME, filename);
	  if (playlistId != null)
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	  broadcastManager.sendBroadcast(intent);
	}
	
	// Intent broadcaster instance
	private LocalBroadcastManager broadcastManager;
	
	// Status of a load or expand operation
	private volatile PlaylistStatus status =
	  PlaylistStatus.UNKNOWN;
	
	// List Loader instance so we can kill it
	private volatile Playlist.PlaylistFile loader;
	
	// List expander instance so we can kill it
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;
}
