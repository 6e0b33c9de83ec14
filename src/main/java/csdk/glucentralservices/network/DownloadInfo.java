/*
 * Holds one download's id, its source and destination paths, and the listener to tell about it.
 * All four are fixed at construction and never change afterwards.
 */
package csdk.glucentralservices.network;

public class DownloadInfo {
    public final long downloadID;
    public final String sourcePath;
    public final String destinationPath;
    public final Downloader.DownloadListener listener;

    public DownloadInfo(long downloadID, String sourcePath, String destinationPath, Downloader.DownloadListener listener) {
        this.downloadID = downloadID;
        this.sourcePath = sourcePath;
        this.destinationPath = destinationPath;
        this.listener = listener;
    }
}
