package csdk.glucentralservices.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Facilitates the use of the download manager. Only one instance of this should be
 * in use for an application, otherwise behavior is unreliable and notifications
 * may not occur.
 */
public class Downloader {

    /**
     * Holds the context for the Downloader.
     */
    private final Context mContext;

    /**
     * Holds the Android download manager.
     */
    private final DownloadManager mDownloadManager;

    /**
     * Download broadcast receiver used to receive notifications
     */
    private BroadcastReceiver mReceiver;

    /**
     * Keeps track of in progress downloads
     */
    private final Map<Long, DownloadInfo> mDownloadInfoMap;

    /**
     * Creates a new instance of the Downloader class.
     * @param context Context of the application/module.
     */
    public Downloader(Context context) {
        mContext = context;
        mDownloadManager = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);
        mDownloadInfoMap = new ConcurrentHashMap<Long, DownloadInfo>();
    }

    /**
     * Initializes the Downloader class and registers the download broadcast receiver
     */
    public void init() {
        // This must be called before downloads finish, otherwise their completion broadcasts are
        // missed.
        mReceiver = new DownloadReceiver();
        // Register the broadcast receiver to receive download complete actions
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * Un-registers the broadcast receiver if previously registered on initialization
     */
    public void destroy() {
        // Unregisters only if init() has run.
        if (mReceiver != null)
            mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Start an asynchronous request to download the url to the given local file path.
     * Note that {@code destinationPath} is not guaranteed to exist when this method returns.
     */
    public void download(String sourceUrl, String destinationPath, DownloadListener downloadListener) {
        // Reuses an existing DownloadManager entry for the same URL. When several match, the
        // highest id wins, and -1 means none.
        long id = getDownloadID(Uri.parse(sourceUrl));
        DownloadInfo downloadInfo = new DownloadInfo(id, sourceUrl, destinationPath, downloadListener);
        if (id >= 0) {
            int status = downloadStatus(id);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // A finished download is copied, then removed from DownloadManager whether or not
                // the copy worked. If the copy fails, control falls through to a fresh download.
                boolean success = copyToDestination(downloadInfo);
                deleteDownload(id);
                if (success) {
                    onDownloadComplete(true, downloadInfo);
                    return;
                }
            } else if (status == DownloadManager.STATUS_PENDING ||
                       status == DownloadManager.STATUS_RUNNING ) {
                // Already queued: this call is recorded under its id, unless another request is
                // recorded there already, as none is after a restart.
                if (!mDownloadInfoMap.containsKey(id)) {
                    mDownloadInfoMap.put(id, downloadInfo);
                    return;
                }
            }
        }
        // Reached when there is no match, the copy failed, the status is failed, paused or
        // unknown, or a queued download of this URL already has a request of its own.
        startDownload(downloadInfo);
    }

    private static void onDownloadComplete(boolean success, final DownloadInfo downloadInfo)
            throws SecurityException {
        // A null listener is allowed, and then nothing is notified.
        if (downloadInfo.listener != null) {
            downloadInfo.listener.onDownloadComplete(
                    success,
                    downloadInfo);
        }
    }

    private boolean copyToDestination(final DownloadInfo downloadInfo) {

        final DownloadManager.Query query =
                new DownloadManager.Query().setFilterById(downloadInfo.downloadID);

        Uri uri = null;
        String cacheFile = null;

        final Cursor cursor = mDownloadManager.query(query);
        try {
            if (!cursor.moveToFirst()) {
                // No row for this id counts as a failed copy.
                return false;
            }

            final int COL_IDX_LOCAL_URI = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            uri = Uri.parse(cursor.getString(COL_IDX_LOCAL_URI));

            // The filename column is read separately so a failure here leaves cacheFile null
            // without aborting the copy.
            try {
                final int COL_IDX_LOCAL_FILE = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                cacheFile = cursor.getString(COL_IDX_LOCAL_FILE);
            } catch (Exception e) { }
        } finally {
            cursor.close();
        }

        final ContentResolver cr = mContext.getContentResolver();
        InputStream in = null;
        try {
            try {
                in = cr.openInputStream(uri);
            } catch (SecurityException e) {
                in = new FileInputStream(cacheFile);
            }

            File destinationFile = new File(downloadInfo.destinationPath);
            File parentDir = destinationFile.getParentFile();
            // A destinationPath with no parent directory gives null here. The resulting exception
            // is caught below and returns false.
            parentDir.mkdirs();

            NetworkUtils.copyIntoFile(in, destinationFile);

            return true;
        }
        catch (IOException e) {
            return false;
        }
        catch (Exception e) {
            // Every failure becomes false, so this method never throws.
            return false;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * The download is hidden from the downloads UI. The copy to destinationPath happens later, in
     * DownloadReceiver.
     */
    private void startDownload(DownloadInfo downloadInfo) {
        final Uri src = Uri.parse(downloadInfo.sourcePath);

        final DownloadManager.Request request =
                new DownloadManager.Request(src)
                        .setVisibleInDownloadsUi(false);

        final long id = mDownloadManager.enqueue(request);
        // Recorded under the id just assigned, because the caller's DownloadInfo may still carry
        // -1.
        mDownloadInfoMap.put(id, new DownloadInfo(id, downloadInfo.sourcePath,
                downloadInfo.destinationPath, downloadInfo.listener));
    }

    private long getDownloadID(Uri uri) {

        long ret = -1;
        final DownloadManager.Query query =
                new DownloadManager.Query();

        final Cursor cursor = mDownloadManager.query(query);
        try {
            if (!cursor.moveToFirst()) {
                return ret;
            }

            final String srcURI = uri.toString();
            final int COL_IDX_URI = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            final int COL_IDX_ID = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
            do {
                final String uriCol = cursor.getString(COL_IDX_URI);
                // Exact string match on the URI. TextUtils.equals treats two nulls as equal.
                if (TextUtils.equals(srcURI, uriCol)) {
                    long dlID = cursor.getLong(COL_IDX_ID);
                    // If multiple downloads match, take the most recent one.
                    ret = Math.max(dlID, ret);
                }
            } while(cursor.moveToNext());
        } finally {
            cursor.close();
        }

        return ret;
    }

    private int downloadStatus(long downloadID) {

        final DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadID);

        final Cursor cursor = mDownloadManager.query(query);
        try {
            if (!cursor.moveToFirst()) {
                // An id that is no longer known is treated as failed.
                return DownloadManager.STATUS_FAILED;
            }

            final int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            return cursor.getInt(columnIndex);
        } finally {
            cursor.close();
        }
    }

    private void deleteDownload(long downloadID) {

        mDownloadManager.remove(downloadID);
    }

    public class DownloadReceiver extends BroadcastReceiver {

        // Wait for the Action Complete broadcast
        @Override
        public void onReceive(Context context, Intent intent) {

            if (TextUtils.equals(intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id >= 0) {

                    // Removing the entry first means each id is handled at most once. Downloads
                    // not enqueued by this instance are ignored.
                    final DownloadInfo downloadInfo = mDownloadInfoMap.remove(id);
                    if (downloadInfo != null) {
                        boolean success = false;
                        if (downloadStatus(id) == DownloadManager.STATUS_SUCCESSFUL) {
                            success = copyToDestination(downloadInfo);
                            // On copy failure the entry is kept, so a later download() of the same
                            // URL can retry the copy.
                            if (success) {
                                deleteDownload(id);
                            }
                        }
                        // Always notifies. success is false if the download failed or the copy
                        // failed.
                        onDownloadComplete(success, downloadInfo);
                    }
                }
            }
        }
    }

    public interface DownloadListener {

        public void onDownloadComplete(boolean success, DownloadInfo downloadInfo);
    }
}
