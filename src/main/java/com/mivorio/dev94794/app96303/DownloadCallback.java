/*
 * Progress sink for a download: addBytes adds to a running byte count, and each onProgress
 * broadcasts that count against the total unless cancelled.
 */
package com.mivorio.dev94794.app96303;

final class DownloadCallback implements TimedSource {
    volatile boolean cancelled;
    final FileDownloader downloader;
    private String sourceUrl;
    private long bytesRead;

    DownloadCallback(FileDownloader fileDownloader, String sourceUrl) {
        downloader = fileDownloader;
        this.sourceUrl = sourceUrl; }

    @Override
    public final boolean onProgress(long totalBytes) {
        if (!cancelled) downloader.broadcastProgress(sourceUrl, bytesRead, totalBytes);
        // The flag is returned to tell the caller to stop; volatile makes a write from another
        // thread visible here.
        return cancelled; }

    @Override
    public final void addBytes(long byteCount) {
        bytesRead += byteCount; }
}
