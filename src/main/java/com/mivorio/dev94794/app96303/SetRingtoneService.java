/*
 * A started service that handles each request on its own: onStartCommand routes by the item's kind
 * to an asset copy, a file copy or a lookup through AudioCacheService. Every route ends in finish,
 * which broadcasts the result and stops only that start. Copying and media store work run in
 * RingtoneTask off the main thread; the cache lookup binds, reads the path and unbinds before the
 * copy begins.
 */
package com.mivorio.dev94794.app96303;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets an episode as the ringtone, notification sound or alarm sound. It copies the episode's
 * audio (the bundled asset under AUDIO_FOLDER, or the file the audio cache downloaded) to the
 * shared folder for that kind of sound, registers the copy with the media store, makes it the
 * default for RINGTONE_TYPE, and broadcasts RINGTONE_SET, or ERROR when any step fails. Both
 * broadcasts carry RINGTONE_TYPE and a MESSAGE for the user.
 */
public class SetRingtoneService extends Service
{
	/**
	 * Extras and actions share this prefix; SetRingtoneReceiver matches the action strings written
	 * out in full.
	 */
	static final String PREFIX = "com.mivorio.dev94794.app96303.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String MESSAGE = PREFIX + "MESSAGE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";

	@Override
	public IBinder onBind(Intent intent)
	{
		// Only started, never bound; the null binder refuses binding.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioItem item = (intent == null) ? null : intent.getParcelableExtra(AUDIO_ITEM);
		int type = (intent == null) ? RingtoneManager.TYPE_RINGTONE
			: intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// A live stream has no end to copy, and without external storage there is nowhere to copy to.
		if (item == null || item.isLive() || !FileUtils.isExternalStorageMounted())
		{
			finish(startId, type, null);
		}
		else if (item.isAsset())
		{
			String folder = intent.getStringExtra(AUDIO_FOLDER);
			// An asset folder "audio" with URI "ep1.mp3" opens "audio/ep1.mp3"; a null or empty
			// folder opens the URI itself as the asset path.
			String path = (folder != null && folder.length() > 0) ? folder + '/' + item.getUri() : item.getUri();
			new RingtoneTask(this, startId, type, item, path, null).execute();
		}
		else if (item.isCached() || item.isLocal())
		{
			// For a file URI, the path part names the file to copy.
			new RingtoneTask(this, startId, type, item, null, Uri.parse(item.getUri()).getPath()).execute();
		}
		else
		{
			// A downloaded episode: the audio cache knows where its file is.
			Intent bind = new Intent("com.mivorio.dev94794.app96303.AudioCache.action.START");
			bind.setClass(this, AudioCacheService.class);
			// Each request gets its own connection, which carries its startId and type on to the
			// copy.
			bindService(bind, new CachePathConnection(this, startId, type, item), Context.BIND_AUTO_CREATE);
		}
		// Not sticky: if the process is killed, pending requests are dropped rather than
		// restarted.
		return START_NOT_STICKY;
	}

	/** Reports the result, with the new sound's URI or null for an error, and stops this request. */
	void finish(int startId, int type, Uri soundUri)
	{
		Intent result = new Intent(soundUri != null ? RINGTONE_SET : ERROR);
		result.putExtra(RINGTONE_TYPE, type);
		// The message fills in the kind of sound (alarm, notification, or ringtone for any other
		// type) inside the set or not-set text.
		result.putExtra(MESSAGE, getString(soundUri != null ? R.string.ringtone_set : R.string.ringtone_not_set,
			getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone)));
		sendBroadcast(result);
		// stopSelf(startId) stops the service only if no later request has started, so overlapping
		// requests keep it alive until the newest one finishes.
		stopSelf(startId);
	}

	/** Asks the cache for the episode's file, then copies it; no downloaded file is an ERROR. */
	private static final class CachePathConnection implements ServiceConnection
	{
		final SetRingtoneService service;
		final int startId;
		final int type;
		final AudioItem item;

		CachePathConnection(SetRingtoneService service, int startId, int type, AudioItem item)
		{
			this.service = service;
			this.startId = startId;
			this.type = type;
			this.item = item;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			AudioCacheService cache = (AudioCacheService) ((ServiceBinder) binder).getService();
			String path = (cache == null) ? null : cache.getPath(item.getUri());
			// Unbinding right after the lookup holds the cache only as long as needed, before the
			// copy starts.
			service.unbindService(this);
			// The cached path must be non-empty and name an existing regular file; otherwise the
			// request ends as an error.
			if (path != null && path.length() > 0 && new File(path).isFile())
			{
				new RingtoneTask(service, startId, type, item, null, path).execute();
			}
			else
			{
				service.finish(startId, type, null);
			}
		}

		/**
		 * Nothing to do here: the connection unbinds itself as soon as it connects.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	}

	/** Copies and registers the sound off the main thread; the result goes back to finish. */
	private static final class RingtoneTask extends AsyncTask<Void, Void, Uri>
	{
		final SetRingtoneService service;
		final int startId;
		final int type;
		final AudioItem item;
		/**
		 * The callers set exactly one of assetPath and filePath; assetPath is checked first
		 * wherever both are read.
		 */
		final String assetPath;
		final String filePath;

		RingtoneTask(SetRingtoneService service, int startId, int type, AudioItem item, String assetPath, String filePath)
		{
			this.service = service;
			this.startId = startId;
			this.type = type;
			this.item = item;
			this.assetPath = assetPath;
			this.filePath = filePath;
		}

		@Override
		protected Uri doInBackground(Void... params)
		{
			try
			{
				// The public folder for the kind: alarms, notifications, or ringtones for any
				// other type.
				String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
					: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
				// The copy keeps the source's last name segment, e.g. audio/ep1.mp3 gives ep1.mp3.
				String name = new File(assetPath != null ? assetPath : filePath).getName();
				InputStream in = (assetPath != null) ? service.getAssets().open(assetPath) : new FileInputStream(filePath);
				// Before Android 10 the copy is written to the shared folder, then registered by its
				// path; since then the media store makes the shared file and the copy goes through it.
				File copy = null;
				Uri soundUri = null;
				OutputStream out = null;
				try
				{
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
					{
						File dir = Environment.getExternalStoragePublicDirectory(directory);
						dir.mkdirs();
						copy = new File(dir, name);
						out = new FileOutputStream(copy);
					}
					else if ((soundUri = register(name, directory, null)) != null)
					{
						out = service.getContentResolver().openOutputStream(soundUri);
					}
					// On newer releases a failed insert leaves no stream, and the request ends as
					// an error.
					if (out == null)
					{
						return null;
					}
					byte[] buffer = new byte[8192];
					// read returns -1 at the end, which stops the loop; with a non-empty buffer it
					// does not return 0.
					for (int n = in.read(buffer); n > 0; n = in.read(buffer))
					{
						out.write(buffer, 0, n);
					}
				}
				finally
				{
					// Both streams are closed even when reading or writing throws; the exception
					// then reaches the catch below.
					in.close();
					if (out != null)
					{
						out.close();
					}
				}
				if (copy != null)
				{
					// Registration by path happens after the copy is closed, so the media store
					// sees the complete file.
					soundUri = register(name, directory, copy.getAbsolutePath());
				}
				if (soundUri != null)
				{
					RingtoneManager.setActualDefaultRingtoneUri(service, type, soundUri);
				}
				return soundUri;
			}
			catch (IOException e)
			{
				// Any failure yields null, which finish reports as ERROR.
				return null;
			}
			catch (RuntimeException e)
			{
				// For example a SecurityException when the system settings may not be written.
				return null;
			}
		}

		/**
		 * Registers the sound as this kind: by its path (in place of an older row for the same
		 * file), or with no path as a new file in the shared folder that the media store makes.
		 */
		private Uri register(String name, String directory, String path)
		{
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			// The MIME type is guessed from the file name's extension, with audio/mpeg when
			// nothing is known.
			values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
			// For the three known types exactly one of the three kind flags is true, and the sound
			// is not marked as music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			ContentResolver resolver = service.getContentResolver();
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			if (path != null)
			{
				values.put(MediaStore.MediaColumns.DATA, path);
				// Deleting before inserting means that registering the same path twice still
				// leaves a single row.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			}
			else
			{
				// Without a path, the media store creates the file in this folder of shared
				// storage, and the returned URI is where the copy gets written.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			}
			return resolver.insert(table, values);
		}

		@Override
		protected void onPostExecute(Uri soundUri)
		{
			// Runs on the main thread, so the broadcast and stopSelf happen there.
			service.finish(startId, type, soundUri);
		}
	}
}
