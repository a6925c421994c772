package com.mivorio.dev94794.app96303;

final class DownloadCallback implements TimedSource {
    volatile boolean cancelled;
    final FileDownloader downloader;
    private String fileName;
    private long bytesRead;

    DownloadCallback(FileDownloader fileDownloader, String fileName) {
        downloader = fileDownloader;
        this.fileName = fileName; }

    @Override
    public final boolean onProgress(long time) {
        if (!cancelled) downloader.broadcastProgress(fileName, bytesRead, time);
        return cancelled; }

    @Override
    public final void addBytes(long position) {
        // Values are added, so each call must pass only the bytes since the last call.
        bytesRead += position; }
}
