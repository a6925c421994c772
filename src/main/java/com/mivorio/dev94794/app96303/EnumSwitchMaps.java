/*
 * Maps enum ordinals to fixed case numbers 1 to 3 for switches over PlaylistStatus and RepeatMode;
 * ordinals not listed keep 0. Each assignment is wrapped separately, so a constant missing at run
 * time raises a NoSuchFieldError that is caught. That slot then stays 0 and class initialisation
 * still completes.
 */
package com.mivorio.dev94794.app96303;

final class EnumSwitchMaps {
	static final int[] errorTypeOrdinals = new int[PlaylistStatus.values().length];
	static final int[] repeatModeOrdinals;

	static {
		try {
			errorTypeOrdinals[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			errorTypeOrdinals[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			errorTypeOrdinals[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		repeatModeOrdinals = new int[RepeatMode.values().length];
		try {
			repeatModeOrdinals[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			repeatModeOrdinals[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			repeatModeOrdinals[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
