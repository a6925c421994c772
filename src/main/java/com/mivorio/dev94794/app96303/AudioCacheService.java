/*
 * Runs an Android service that keeps an in-memory audio cache map, answers CacheStore queries by
 * passing them to that map, and coordinates three helper services through intents and broadcasts.
 * Saving and loading the map are handed to AudioCacheSaver and AudioCacheLoader, and downloads to
 * FileDownloader. Each helper reports back by broadcast to one of the three nested receivers
 * registered in onCreate. A receiver matches each result against the file name or URL in progress,
 * updates the shared fields (cache, loadedFileName, queuedFileName and the saving and loading
 * state), then re-broadcasts under the service's own AudioCache actions. requestFile saves the
 * current file before loading another one, and onDestroy unregisters the receivers and starts a
 * final save.
 */
package com.mivorio.dev94794.app96303;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Cache service.
 */
public class AudioCacheService extends Service implements CacheStore {

    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is handed to each bind request, so clients
        // reach the CacheStore methods and the download calls directly rather than through
        // intents.
        return new ServiceBinder(this);
    }

    /**
     * These receiver fields are non-null exactly while the receiver is registered. onCreate only
     * registers a receiver when its field is null, and onDestroy unregisters it and nulls the
     * field.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the final saveCache below. The SAVED result of that
        // last save is therefore not handled by this instance, and no queued load can be triggered
        // from it.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The saving name is cleared before the saveCache call below, so the duplicate check
            // in saveCache cannot skip the final save because of an earlier save of the same name
            // still marked as in progress.
            this.saving = false;
            this.savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // This must run before cache is nulled, because saveCache reads the map and skips the save
        // when it is null. When loadedFileName is empty, nothing is saved.
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Non-null only while registered for the FileDownloader broadcasts.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * This is the map that every CacheStore method delegates to. The loader receiver replaces it
     * wholesale when a load finishes, and onDestroy sets it to null, which is why each delegate
     * checks for null first.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Names the file whose contents are currently in cache, and is empty when none is. In the
     * shown code it is set only by the loader receiver when a LOADED broadcast matches.
     */
    String loadedFileName = "";
    /**
     * Holds a file that requestFile wants loaded once the pending save of loadedFileName reports
     * back. The saver receiver consumes it on SAVED, CANCELLED or ERROR.
     */
    String queuedFileName = "";

    /**
     * These fields name the file currently being saved or loaded, and are empty when idle. They
     * block a repeat request for the same name and decide which result broadcasts are accepted.
     * They stay null until onCreate registers the matching receiver.
     */
    String savingFileName;
    String loadingFileName;

    /**
     * This flag is raised when a saver or loader is started and lowered when its matching result
     * arrives or the service is destroyed.
     */
    boolean saving;
    boolean loading;

    /**
     * This field only holds what setListener receives. The map's own listener is assigned
     * separately, in onCreate and after each load.
     */
    CacheListener listener;

    private final Handler handler = new Handler();

    /**
     * Called when the service is being created.
     */
    @Override
    public void onCreate() {

        // A null map, or the shared AudioCacheMap.EMPTY instance, is replaced by a fresh map so
        // that writes never go into the shared empty one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new ServiceCacheListener(this));

        if (downloaderReceiver == null) {
            // register file downloader receiver
        /*
        BROADCAST mime DOWNLOADED       extra FROM_URI  extra TO_PATH
        BROADCAST mime DOWNLOADING      extra FROM_URI  extra TO_PATH
        BROADCAST mime CANCELLED        extra FROM_URI
        BROADCAST mime ERROR            extra FROM_URI

         */
            IntentFilter filter = new IntentFilter("com.mivorio.dev94794.app96303.FileDownloader.broadcast.DOWNLOADED");
            // The filter lists the four FileDownloader broadcast actions matching the table above.
            // All of them are handled by FileDownloaderReceiver.
            filter.addAction("com.mivorio.dev94794.app96303.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev94794.app96303.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev94794.app96303.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // The saving and loading state is reset only when the corresponding receiver is
            // freshly registered, so a later onCreate with receivers still set keeps any
            // in-progress names.
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
        /*
        BROADCAST mime SAVED            extra FILENAME
        BROADCAST mime CANCELLED        extra FILENAME
        BROADCAST mime ERROR            extra FILENAME
         */
            IntentFilter filter = new IntentFilter("com.mivorio.dev94794.app96303.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev94794.app96303.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev94794.app96303.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // This receiver takes the saver's SAVED, CANCELLED and ERROR broadcasts. Registering
            // it resets savingFileName from null to empty.
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
        /*
        BROADCAST mime LOADED           extra FILENAME  extra AUDIO_CACHE
        BROADCAST mime CANCELLED        extra FILENAME
        BROADCAST mime ERROR            extra FILENAME
         */
            IntentFilter filter = new IntentFilter("com.mivorio.dev94794.app96303.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev94794.app96303.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev94794.app96303.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // This receiver takes the loader's LOADED, CANCELLED and ERROR broadcasts. Registering
            // it resets loadingFileName from null to empty.
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU) a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app. Older versions
        // use the two-argument overload, which has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Called when the service is started with an action.
     * @param intent the start intent
     * @param flags
     * @param startId
     * @return an indication of what action should be taken should the service be terminated
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
        ACTION START        no params, start this service
        ACTION SAVE_CACHE   extra FILENAME
        ACTION LOAD_CACHE   extra FILENAME
        ACTION SET_ITEM     ignored
        ACTION DOWNLOAD     extra FROM_URI, extra OVERWRITE, extra AUTOPLAY
        ACTION DELETE       extra FROM_URI
         */
        String action = intent.getAction();
        // Actions are compared with equals on the string from getAction. An action matching none
        // of the branches is ignored, and the service still returns START_NOT_STICKY.
        if (action.equals("com.mivorio.dev94794.app96303.AudioCache.action.START")) {
            // nothing to do, the service is running
        } else if (action.equals("com.mivorio.dev94794.app96303.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the default cache file name, so
            // SAVE_CACHE and LOAD_CACHE always pass a non-empty name on.
            String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev94794.app96303_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.mivorio.dev94794.app96303.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev94794.app96303_cache.dat";
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev94794.app96303.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev94794.app96303.AudioCache.action.DOWNLOAD")) {

            // A missing FROM_URI arrives as null, which download rejects by returning false.
            // OVERWRITE and AUTOPLAY default to false.
            download(
                    intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI")
                    , intent.getBooleanExtra("com.mivorio.dev94794.app96303.extra.OVERWRITE", false)
                    , intent.getBooleanExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", false));
        } else if (action.equals("com.mivorio.dev94794.app96303.AudioCache.action.DELETE")) {

            // The boolean result of deleteCachedFile is discarded here, so a start command cannot
            // report whether anything was deleted.
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI"));

        }

        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when new clients bind after all have
        // unbound.
        return true;
    }

    /**
     * saveCache hands a snapshot of the map to AudioCacheSaver and returns at once. The result
     * comes back later as a broadcast to AudioCacheSaverReceiver.
     */
    void saveCache(String fileName) {
        if (fileName == null || fileName.length() == 0)
            return;

        // For example, saveCache("a.dat") while savingFileName is "a.dat" does nothing. While
        // "b.dat" is still saving, it starts a second saver and sets savingFileName to "a.dat", so
        // a late SAVED for "b.dat" no longer matches and is ignored by the receiver.
        if (cache != null && !fileName.equals(savingFileName)) {
            // start a file saver service
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast requires the map to be an AudioCacheMap, which is the type it is given in
            // this class, because the extra is put as that type.
            intent.putExtra("com.mivorio.dev94794.app96303.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.mivorio.dev94794.app96303.extra.FILENAME", fileName);
            // The state is recorded before startService, so that a result broadcast can always be
            // matched against savingFileName.
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * loadCache asks AudioCacheLoader to read the file. The loaded map arrives later in the LOADED
     * broadcast and replaces cache in AudioCacheLoaderReceiver.
     */
    void loadCache(String fileName) {
        if (fileName == null || fileName.length() == 0)
            return;

        // A repeat request for the name already being loaded is dropped, while a different name
        // overrides loadingFileName, so only the latest load's result is accepted.
        if (cache != null && !fileName.equals(loadingFileName)) {
            // start a file loader service
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev94794.app96303.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);

            // Clearing the queued name here stops a later saver result from starting the same load
            // a second time.
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Each query below forwards to the map when there is one and otherwise returns a neutral
     * default: an empty item, an empty string, false, -1 or CacheItemSource.NONE.
     */
    @Override
    public CacheItem getItem(String url) {
        if (cache != null)
            return cache.getItem(url);
        return CacheItem.empty();
    }

    @Override
    public String getName() {
        if (cache != null)
            return cache.getName();
        return "";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Each write below is silently dropped when there is no map, for example after onDestroy.
     */
    @Override
    public void putInt(String url, int position) {
        if (cache != null)
            cache.putInt(url, position);
    }

    @Override
    public void putIntWithState(String url, int position, CacheItemSource state) {
        if (cache != null)
            cache.putIntWithState(url, position, state);
    }

    @Override
    public void putState(String url, CacheItemSource state) {
        if (cache != null)
            cache.putState(url, state);
    }

    @Override
    public void putString(String url, String fileName) {
        if (cache != null)
            cache.putString(url, fileName);
    }

    @Override
    public void putBoolean(String url, boolean cached) {
        if (cache != null)
            cache.putBoolean(url, cached);
    }

    @Override
    public boolean contains(String fromUrl) {
        if (cache != null)
            return cache.contains(fromUrl);
        return false;
    }

    @Override
    public boolean hasFile(String fromUrl) {
        if (cache != null)
            return cache.hasFile(fromUrl);
        return false;
    }

    @Override
    public boolean isCached(String fromUrl) {
        if (cache != null)
            return cache.isCached(fromUrl);
        return false;
    }

    /**
     * -1 is what callers get for the stored int when no map exists.
     */
    @Override
    public int getInt(String fromUrl) {
        if (cache != null)
            return cache.getInt(fromUrl);
        return -1;
    }

    @Override
    public CacheItemSource getState(String fromUrl) {
        if (cache != null)
            return cache.getState(fromUrl);
        return CacheItemSource.NONE;
    }

    @Override
    public String getPath(String fromUrl) {
        if (cache != null)
            return cache.getPath(fromUrl);
        return "";
    }

    @Override
    public String getUrl(String fromUrl) {
        if (cache != null)
            return cache.getUrl(fromUrl);
        return "";
    }

    @Override
    public String getTitle(String fromUrl) {
        if (cache != null)
            return cache.getTitle(fromUrl);
        return "";
    }

    ///////////////////////////////////////////
    // download and deletion handlers
    ///////////////////////////////////////////

    //
    // if not already in the cache, add it
    public boolean download(String fromUrl, boolean overwrite, boolean autoPlay) {
        // A false result means nothing was queued or broadcast, for example for a null or empty
        // URL.
        if (cache == null || fromUrl == null || fromUrl.length() <= 0)
            return false;

        // For example, with overwrite false, an entry marked cached whose file still exists goes
        // to the else branch and is reported as ALREADY_IN_CACHE. If that file has been removed
        // from disk, it is downloaded again. With overwrite true, the download branch is always
        // taken.
        if ( overwrite || !cache.isCached(fromUrl) || !new File(cache.getPath(fromUrl)).exists()) {
            // not already in the cache: queue it and start the downloader

            // check whether external storage is mounted
            if (FileUtils.isExternalStorageMounted()) {

                // The QUEUED state is set before the downloader starts, so cancelDownload leaves
                // the item alone until the downloader reports DOWNLOADING.
                cache.putState(fromUrl, CacheItemSource.QUEUED);

                // The value from getName is used as a directory path and created, along with any
                // missing parents, before the download starts. A failure from mkdirs is not
                // checked.
                File f = new File(cache.getName());
                f.mkdirs();
                // The entry's current title is passed back through putString before its path is
                // read for TO_PATH.
                String title = cache.getTitle(fromUrl);
                cache.putString(fromUrl, title);

                // The downloader writes to the cache path for this URL and asks for audio content.
                // Responses of the types listed as unacceptable, here text/html, are excluded by
                // the downloader.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", fromUrl);
                intent.putExtra("com.mivorio.dev94794.app96303.extra.TO_PATH", cache.getPath(fromUrl));
                intent.putExtra("com.mivorio.dev94794.app96303.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", autoPlay);
                // OVERWRITE is always sent as false to the downloader, whatever the caller passed.
                // The caller's flag only decides whether this branch is reached.
                intent.putExtra("com.mivorio.dev94794.app96303.extra.OVERWRITE", false);
                ArrayList<String>unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev94794.app96303.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        } else {
            // broadcast that it is already in the cache
            String toPath = cache.getPath(fromUrl);
            // The already-cached case is marked READY and answered with a broadcast rather than a
            // download. AUTOPLAY is passed through so a listener can start playback from TO_PATH.
            cache.putState(fromUrl, CacheItemSource.READY);

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", fromUrl);
            intent.putExtra("com.mivorio.dev94794.app96303.extra.TO_PATH", toPath);
            intent.putExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", autoPlay);

            sendBroadcast(intent);
            return true;
        }
        // This line is reached only when a download was needed but external storage is not
        // mounted. In that case no state is changed and no broadcast is sent.
        return false;
    }

    /**
     * The broadcast helpers below re-publish helper-service results under this service's own
     * AudioCache actions, so clients listen to one set of actions. Each one carries
     * CATEGORY_DEFAULT and its own extras.
     */
    void broadcastDownloading(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUrl, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", autoPlay);

        sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    /**
     * This broadcast uses the STATUS and FILE keys rather than FROM_URI. STATUS carries the enum
     * constant's name, such as "QUEUED", so the receiving side must parse it back with valueOf.
     */
    void broadcastStatusChange(String fromUrl, CacheItemSource state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev94794.app96303.extra.FILE", fromUrl);

        sendBroadcast(intent);
    }
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FROM_URI marks an error that is not tied to a particular file.
        intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", "");

        sendBroadcast(intent);
    }

    /**
     * ERROR_MESSAGE may be null when the downloader sent none. The ERROR action is shared with
     * broadcastError, which sends an empty FROM_URI instead.
     */
    void broadcastErrorMessage(String fromUrl, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", fromUrl);

        sendBroadcast(intent);
    }

    void broadcastCancelled(String fromUrl) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", fromUrl);

        sendBroadcast(intent);
    }

    /**
     * SAVED and LOADED carry only the file name. Listeners read the contents back through the
     * CacheStore methods.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94794.app96303.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    /**
     * Deletion is refused unless there is a map, a non-empty URL and mounted external storage. A
     * URL without a cached entry is refused as well.
     */
    public boolean deleteCachedFile(final String fromUrl) {
        if (cache == null || fromUrl == null || fromUrl.length() <= 0 || !FileUtils.isExternalStorageMounted()) {
            return false;
        }

        if (!cache.isCached(fromUrl))
            return false;

        // The path comes from the map entry for this URL, and an empty path leaves everything
        // unchanged.
        final String path = cache.getPath(fromUrl);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // An existing file is deleted asynchronously. FileDeleteCallback receives the
                // service, URL and path, so the entry can be updated once the task finishes.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, fromUrl, path));
                task.execute(path);
            } else {
                // file is deleted already, clear out cache entry
                cache.putBoolean(fromUrl, false);
                // When the file is already gone, the entry is marked not cached but READY, so a
                // later download call for it takes the download branch.
                cache.putState(fromUrl, CacheItemSource.READY);
            }
        }

        // A true result means the request was accepted, not that the file is gone: it is also
        // returned for an empty path and while the delete task is still running.
        return true;
    }

    /**
     * cancelDownload only sends a cancel for an item that the downloader has reported as
     * DOWNLOADING. Items in any other state are left as they are.
     */
    public void cancelDownload(String fromUrl) {
        // from URL
        if (cache == null || fromUrl == null || fromUrl.length() <= 0) {
            return;
        }

        CacheItemSource state = cache.getState(fromUrl);
        if (state == CacheItemSource.QUEUED) {
            // queued items are left as they are
        } else if (state == CacheItemSource.DOWNLOADING) {
            // The cancel is sent as an action-only start intent naming FileDownloader's CANCEL
            // action, with the URL as FROM_URI.
            Intent intent = new Intent("com.mivorio.dev94794.app96303.FileDownloader.action.CANCEL");
            intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", fromUrl);
            startService(intent);
        }
    }

    /**
     * requestFile switches the loaded file, keeping at most one load pending. A second request
     * before the save reports back overwrites queuedFileName, so only the last requested file is
     * loaded.
     */
    public void requestFile(String fileName) {
        /*
            when a file is loaded, a request to load another one saves
            the loaded file first and then starts the loader of the
            requested file
         */

        if (fileName == null || fileName.length() <= 0)
            return;

        // if a file is open, it has to be saved before the requested one is loaded
        if (loadedFileName == null || loadedFileName.length() == 0) {
            // With no file loaded, the request loads directly and no save is needed.
            loadCache(fileName);
        } else {
            // For example, with "a.dat" loaded and "b.dat" requested, "b.dat" is queued and
            // "a.dat" is saved. The saver receiver then calls loadCache("b.dat") on SAVED,
            // CANCELLED or ERROR alike.
            if (!fileName.equals(loadedFileName)) {
                // "queue" the requested file as the file to load after the current file is saved
                queuedFileName = fileName;
                // save the loaded file; when saving finishes, the queued file
                // will be loaded
                saveCache(loadedFileName);
            } else {
                // file is already loaded: nothing to load, but the binder still gets its LOADED
                queuedFileName = "";
                // Re-requesting the loaded file broadcasts LOADED straight away, without rereading
                // the file.
                broadcastLoaded(fileName);
            }
        }
    }

    /**
     * Receives cache saver broadcasts.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * The receivers are static nested classes, so each holds its service explicitly and reads
         * and writes that service's package-private state fields directly.
         */
        final AudioCacheService service;
        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Results whose FILENAME differs from savingFileName are ignored in every branch. This
            // drops stale results from a save that a newer one has replaced.
            String action = intent.getAction();
            /*
            BROADCAST mime SAVED            extra FILENAME
            BROADCAST mime CANCELLED        extra FILENAME
            BROADCAST mime ERROR            extra FILENAME
             */
            if ("com.mivorio.dev94794.app96303.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

                if (fileName != null && fileName.equals(service.savingFileName)) {

                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.savingFileName = "";

                    // if another load has been requested, start loading now that saving is complete
                    if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
                        // trigger loading of any queued file
                        service.loadCache(service.queuedFileName); // start loading
                        // After SAVED, the queued load starts whether or not the saved file is
                        // still the loaded one.
                        service.queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev94794.app96303.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

                // A cancelled save still lets the queued load go ahead, so the previous contents
                // of the file being saved may not have been written.
                if (fileName != null && fileName.equals(service.savingFileName)) {

                    service.broadcastCancelled(fileName);
                    service.saving = false;
                    service.savingFileName = "";

                    // trigger loading of any queued file
                    if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
                        service.loadCache(service.queuedFileName); // start loading
                        service.queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev94794.app96303.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

                if (fileName != null && fileName.equals(service.savingFileName)) {

                    // The service-level ERROR carries no file name, because broadcastError sends
                    // an empty FROM_URI. The queued load then proceeds as after a successful save.
                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = "";

                    // trigger loading of any queued file
                    if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
                        service.loadCache(service.queuedFileName); // start loading
                        service.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives cache loader broadcasts.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Like the saver receiver, this receiver accepts only results whose FILENAME matches
            // loadingFileName, so only the latest started load takes effect.
            String action = intent.getAction();
            /*
            BROADCAST mime LOADED           extra FILENAME  extra AUDIO_CACHE
            BROADCAST mime CANCELLED        extra FILENAME
            BROADCAST mime ERROR            extra FILENAME
             */
            if ("com.mivorio.dev94794.app96303.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    // loadedFileName is recorded before LOADED is broadcast, so a listener calling
                    // requestFile with the same name from that broadcast hits the already-loaded
                    // branch.
                    service.loadedFileName = fileName;

                    // The map carried in the broadcast replaces the previous one outright, and
                    // nothing from the old map is merged in.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev94794.app96303.extra.AUDIO_CACHE");
                    // if load was for the queued load, clear it
                    if (fileName.equals(service.queuedFileName))
                        service.queuedFileName = "";

                    // After a load the map's listener wraps this receiver, whereas onCreate gives
                    // the first map a listener wrapping the service.
                    service.cache.setListener(new ReceiverCacheListener(this));
                    service.broadcastLoaded(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.mivorio.dev94794.app96303.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

                // On a cancelled or failed load, cache and loadedFileName keep their previous
                // values, so the earlier file stays the loaded one.
                if (fileName != null && fileName.equals(service.loadingFileName)) {

                    service.broadcastCancelled(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.mivorio.dev94794.app96303.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

                if (fileName != null && fileName.equals(service.loadingFileName)) {

                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives file downloader broadcasts.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Results are matched by URL against entries in the current map rather than against a
            // single in-progress name, so several downloads can report back at once.
            String action = intent.getAction();
    /*
    BROADCAST mime DOWNLOADED       extra FROM_URI  extra TO_PATH
    BROADCAST mime DOWNLOADING      extra FROM_URI  extra TO_PATH
    BROADCAST mime CANCELLED        extra FROM_URI
    BROADCAST mime ERROR            extra FROM_URI
     */
            if ("com.mivorio.dev94794.app96303.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");

                // Broadcasts for URLs without an entry in the current map are ignored. This can
                // also drop events for a download started before the map was replaced by a load.
                if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.TO_PATH");
                    service.cache.putState(fromUrl, CacheItemSource.DOWNLOADING);
                    service.broadcastDownloading(fromUrl, toPath);
                }
            }
            if ("com.mivorio.dev94794.app96303.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.TO_PATH");

                    // mark the item as cached and downloaded
                    service.cache.putBoolean(fromUrl, true);
                    // Marking the entry cached makes a later download call without overwrite
                    // answer ALREADY_IN_CACHE, as long as the file still exists at its path.
                    service.cache.putState(fromUrl, CacheItemSource.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUrl, toPath, autoPlay);
                }
            } else if ("com.mivorio.dev94794.app96303.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl)) {

                    // The CANCELLED state is stored in the map, and the service-level CANCELLED
                    // broadcast reuses the same action that saver and loader cancellations use.
                    service.cache.putState(fromUrl, CacheItemSource.CANCELLED);
                    service.broadcastCancelled(fromUrl);
                }
            } else if ("com.mivorio.dev94794.app96303.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl)) {

                    // The ERROR state is stored before the message is read, so a query made while
                    // the broadcast is being handled already sees the failure.
                    service.cache.putState(fromUrl, CacheItemSource.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.ERROR_MESSAGE");
                    // The URL and the message (when there is one) go out with the error.
                    service.broadcastErrorMessage(fromUrl, errorMessage);
                }
            }
        }
    }
}
