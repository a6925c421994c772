/*
 * Two directions; SessionTracker's animated banner always slides UP.
 */
package com.mivorio.dev94794.app96303;

/**
 * Where a banner shown by SlidingBanner.showAnimated slides out to.
 */
enum SlideDirection
{
	UP,
	DOWN
}
