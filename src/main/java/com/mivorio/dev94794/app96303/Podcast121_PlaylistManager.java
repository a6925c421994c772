/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome by
 * broadcast and recording a status in shared preferences that the static helpers read from other
 * components. A load reads a PlaylistStore from a private file and accepts it only if its
 * timestamp is within the maximum age. An expand builds a new playlist from a handed one plus
 * string-array resources, and may then save it. A save writes a PlaylistStore to a file. A cancel
 * intent is caught on the main thread, which sets the volatile flags and task states that the
 * worker checks between steps.
 */
package com.mivorio.dev94794.app96303;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast121_PlaylistManager extends IntentService {
	/**
	 * Serves as the prefix of every action name and as the preferences file name.
	 */
	private final static String TAG="com.mivorio.dev94794.app96303.Podcast121.PlaylistManager";
	
	/**
	 * Shared with readStatus, so any context reading these preferences sees the status this
	 * service last wrote.
	 */
	private final static String PREFS_NAME=TAG;
	private final static String PREF_STATUS="STATUS";
	
	// Preferences	
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	// Intent actions
	private final static String ACTION_LOAD=TAG + ".action.LOAD";
	private final static String ACTION_EXPAND=TAG + ".action.EXPAND";
	private final static String ACTION_SAVE=TAG + ".action.SAVE";
	private final static String ACTION_CANCEL=TAG + ".action.CANCEL";
	
	// Broadcast actions
	private final static String ACTION_PLAYLIST_LOADED=TAG + ".broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED=TAG + ".broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED=TAG + ".broadcast.PLAYLIST_SAVED";
	private final static String ACTION_PLAYLIST_NOT_LOADED=TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_ERROR=TAG + ".broadcast.ERROR";
	
	// Intent extras
	private final static String EXTRA_FILENAME="com.mivorio.dev94794.app96303.PlaylistManager.extra.FILENAME";

	/**
	 * Defaults to one day in onHandleIntent; zero or a negative value turns the age check off in
	 * loadPlaylist.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev94794.app96303.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Only honoured when the filename extra is not empty; a null filename still tries to save and
	 * ends in ERROR_SAVING.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev94794.app96303.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST="com.mivorio.dev94794.app96303.PlaylistManager.extra.PLAYLIST";
	private final static String EXTRA_PLAYLIST_ID="com.mivorio.dev94794.app96303.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID="com.mivorio.dev94794.app96303.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID="com.mivorio.dev94794.app96303.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev94794.app96303.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev94794.app96303.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Carries a PlaylistStatus name on the error and not-loaded broadcasts.
	 */
	private final static String EXTRA_STATUS="com.mivorio.dev94794.app96303.PlaylistManager.extra.STATUS";
	
	/**
	 * Assigned on the worker thread but read and cancelled from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStore cache;
	/**
	 * Nothing resets this flag, so once set it stays true for this service instance and affects
	 * every intent still queued.
	 */
	private volatile boolean cancelled;
	
	public Podcast121_PlaylistManager() {
		super("Podcast121_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A store in a pending or running task is marked cancelled, unless the status is SAVING; in
	 * that case the write is left to finish.
	 */
	@Override
	public void onDestroy() {
		if (status!=PlaylistStatus.SAVING && cache!=null 
		  && (cache.state==TaskState.PENDING || cache.state==TaskState.RUNNING)) {
			cache.state=TaskState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		if (intent!=null) {
			String action=intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled=true;
				if (cache!=null)
					cache.state=TaskState.CANCELLED;
				if (expander!=null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent request) {	
		if (request!=null) {
			String action=request.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename=request.getStringExtra(EXTRA_FILENAME);
				long maxAge=request.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
				// A null or empty filename never reaches loadPlaylist; receivers get an ERROR
				// broadcast with status ERROR_LOADING and no filename when it was null.
				if (filename==null || "".equals(filename)) {
					// Missing extra
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					Playlist playlist=loadPlaylist(filename, maxAge);
					// Any of three signals sends the result down the cancelled path: the service
					// flag, an invalid store, or an expander left cancelled by an earlier expand.
					// An invalid store counts even if no cancel was requested.
					if (!cancelled && (cache==null || !cache.isInvalid()) && (expander==null || !expander.isCancelled())) {	
						if (playlist!=null) {
							Intent intent=new Intent();
							intent.setAction(ACTION_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_PLAYLIST,playlist);
							intent.putExtra(EXTRA_FILENAME,filename);
							sendBroadcast(intent);
						} else {
							Intent intent=new Intent();
							intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_STATUS,status.name());
							intent.putExtra(EXTRA_FILENAME,filename);
							sendBroadcast(intent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				Playlist parcelable=request.getParcelableExtra(EXTRA_PLAYLIST);
				if (parcelable!=null) {
					playlist=parcelable;	
					playlistId=playlist.getId();
					
					int filesResId=request.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId=request.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId=request.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId=request.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename=request.getStringExtra(EXTRA_FILENAME);
					// Read before the work starts, because savePlaylist needs the same filename
					// once the build finishes.
					boolean saveWhenComplete=!"".equals(filename) && request.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					
					// Reset so that a non-null playlist later means only that the builder produced
					// one.
					playlist=null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (parcelable!=null) {
						Resources r=getResources();
						if (r!=null) {
							expander=new PlaylistBuilder(parcelable.getId(),parcelable.getName());
							if (expander!=null) {
								// The handed playlist's tracks keep their duration and date.
								expander.tracks.addAll(parcelable.items);
								// The four arrays are looked up from the resource ids and handed
								// together to setTracks.
								String[] files=r.getStringArray(filesResId);
								String[] titles=r.getStringArray(titlesResId);
								String[] descriptions=r.getStringArray(descriptionsResId);
								String[] trackTypes=r.getStringArray(trackTypesResId);
								playlist=expander
									.setArtist(parcelable.getArtist())
									.setAlbum(parcelable.getAlbum())
									.setGenre(parcelable.getGenre())
									.setImage(parcelable.getImage())
									.setTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// A cancel that arrives during the build outranks any result, so a built
					// playlist is dropped and reported as CANCELLED_EXPANDING.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist!=null) {
							Intent intent=new Intent();
							intent.setAction(ACTION_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_PLAYLIST,playlist);
							intent.putExtra(EXTRA_PLAYLIST_ID,playlist.getId());
							sendBroadcast(intent);
						}
						// Runs on the same worker thread, so the status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING before the next queued intent.
						if (saveWhenComplete) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = null;
				playlist = request.getParcelableExtra(EXTRA_PLAYLIST);				
				String filename=request.getStringExtra(EXTRA_FILENAME);
				// A missing playlist or filename is reported inside savePlaylist as ERROR_SAVING.
				savePlaylist(playlist,filename);
			}
		}
	}
	
	
	/**
	 * Creates a fresh store on each call and stores it in the field, so onStartCommand and
	 * onDestroy can mark it cancelled mid-load. Returns null unless the store is valid and fresh.
	 */
	private Playlist loadPlaylist(String filename,long maxAge) {
		Playlist playlist=null;
		cache=new PlaylistStore();
		if (cache!=null) {
			try {		
				long currentTime=System.currentTimeMillis();
				cache.load(this, filename);
				if (!cache.isInvalid() && cache.state!=TaskState.ERROR) {
					long age=currentTime-cache.timestamp;
					// With maxAge 86400000 and a timestamp 1000 ms old, age is 1000, so the load
					// is FRESH. A timestamp in the future gives a negative age and STALE. A maxAge
					// of 0 accepts any age.
					if (maxAge<=0 || (age>=0 && age<=maxAge)) {
						playlist=new Playlist(cache,this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();	
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist==null
		   || filename==null
		   || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			boolean error=false;
			// Built from the playlist and kept in the field while it is written.
			cache=new PlaylistStore(playlist);
			if (cache!=null) {			
				// Marked running so task state shows a write in progress; onDestroy leaves it
				// alone because the status is SAVING.
				cache.state=TaskState.RUNNING;
				DataOutputStream dos=null;			
				try {						
					// The inner try marks the store ERROR and rethrows. The outer catch turns any
					// IOException, from opening, writing, flushing or closing, into the error
					// flag.
					try {
						dos=new DataOutputStream(
								new BufferedOutputStream(
										openFileOutput(filename, Context.MODE_PRIVATE)
						));
						cache.write(dos);
						cache.state=TaskState.DONE;	
					} catch (IOException ioe) {
						cache.state=TaskState.ERROR;
						throw ioe;
					} finally {
						// Flushes before closing so buffered bytes reach the file; close still
						// runs in the inner finally if the flush throws.
						if (dos!=null) {
							try {
								dos.flush();
							} catch (IOException ioe) {
								throw ioe;
							} finally {
								dos.close();
							}
						}
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();	
					error=true;
				} 
			} else {
				return;
			}		
			if (error) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} else {
				setStatus(PlaylistStatus.SAVED);
				Intent intent=new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME,filename);
				sendBroadcast(intent);
			}
		}
	}

	
	/**
	 * Sets the in-memory field and commits it synchronously, so the static readers in other
	 * components see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		SharedPreferences settings=getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings!=null) {
			SharedPreferences.Editor editor=settings.edit();
			if (editor!=null) {
				editor.putString(PREF_STATUS,status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Attaches the current status name so receivers can tell which stage failed; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename,String playListId) {
		Intent intent=new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename!=null) {
			intent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playListId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,playListId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return (status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		// Also true during expansion, so callers treat an expand as a load in progress.
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		// Also true during expansion, since an expand may end by saving.
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences settings=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (settings!=null && settings.contains(PREF_STATUS)) {
			// Enum valueOf throws IllegalArgumentException if the stored string is not one of the
			// PlaylistStatus constant names.
			status=PlaylistStatus.valueOf(settings.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
}
