/*
 * Single-method callback; ShoutcastProbe hands each stream to ShoutcastCheckCallback and
 * PlaybackListener through it.
 */
package com.mivorio.dev94794.app96303;

/**
 * Receives what a stream check found; ShoutcastStream.empty() when the stream gave nothing.
 */
interface ShoutcastCallback {
	void onStreamInfo(ShoutcastStream stream);
}
