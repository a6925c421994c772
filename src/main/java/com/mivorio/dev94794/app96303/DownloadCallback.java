package com.mivorio.dev94794.app96303;

final class DownloadCallback implements TimedSource {
    boolean cancelled;
    final FileDownloader downloader;
    private String fileName;
    private long bytesRead;

    DownloadCallback(FileDownloader fileDownloader, String fileName) {
        downloader = fileDownloader;
        this.fileName = fileName; }

    @Override
    public final boolean isReadyAt(long time) {
        if (!cancelled) downloader.broadcastProgress(fileName, time, bytesRead);
        return cancelled; }

    @Override
    public final void setPosition(long position) {
        // Values are added, so each call must pass only the bytes since the last call.
        bytesRead += position; }
}
