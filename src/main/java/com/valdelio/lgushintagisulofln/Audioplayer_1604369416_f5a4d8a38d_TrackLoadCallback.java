/*
 * Callback for TrackLoader.load bound to one player and item; a result goes to handleTrackLoaded,
 * and an error may record the filename.
 */
package com.valdelio.lgushintagisulofln;

final class Audioplayer_1604369416_f5a4d8a38d_TrackLoadCallback implements TrackLoader.AudioLoadCallback {
	final Audioplayer_1604369416_f5a4d8a38d outer;
	final AudioItem item;

	Audioplayer_1604369416_f5a4d8a38d_TrackLoadCallback(Audioplayer_1604369416_f5a4d8a38d player,
			AudioItem item) {
		outer = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioLoadResult result) {
		// Passes the item it was built with, not the player's current selection.
		outer.handleTrackLoaded(item, result);
	}

	@Override
	public final void onError(String filename, int errorCode) {
		// Only codes -3 and -1 record the failed filename on the activity. Any other code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			// Only the field is written; the status shows it on the next updateControls call.
			outer.failedFilename = filename;
		}
	}
}
