package com.mivorio.dev94794.app96303;

/**
 * Refreshes the episode screen's status from the services. When the audio service is bound,
 * playing or paused takes priority; otherwise the cache service's stored state for the current URI
 * is used. The menu visibility is updated on every run, and if neither service is bound the status
 * stays unchanged.
 */
final class CacheStateRunnable implements Runnable {
	final EpisodeCacheServiceReceiver receiver;

	CacheStateRunnable(EpisodeCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		if (this.receiver.episode.audioService != null) {
			if (this.receiver.episode.audioService.isPlaying()) {
				this.receiver.episode.setStatus(CacheItemSource.PLAYING);
			} else if (this.receiver.episode.audioService.isPaused()) {
				this.receiver.episode.setStatus(CacheItemSource.PAUSED);
			} else if (this.receiver.episode.cacheService != null) {
				this.receiver.episode.setStatus(this.receiver.episode.cacheService.getState(this.receiver.episode.getCurrentUri()));
			}
		} else if (this.receiver.episode.cacheService != null) {
			this.receiver.episode.setStatus(this.receiver.episode.cacheService.getState(this.receiver.episode.getCurrentUri()));
		}
		this.receiver.episode.updateMenuVisibility();
	}
}
