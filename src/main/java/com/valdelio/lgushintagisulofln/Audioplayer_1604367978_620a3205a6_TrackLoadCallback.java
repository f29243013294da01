/*
 * Connects TrackLoader.load to the activity for one tapped item; a loaded result goes to
 * handleTrackLoaded, which starts AudioService with its Uri.
 */
package com.valdelio.lgushintagisulofln;

final class Audioplayer_1604367978_620a3205a6_TrackLoadCallback implements TrackLoader.AudioLoadCallback {
	Audioplayer_1604367978_620a3205a6_TrackLoadCallback(Audioplayer_1604367978_620a3205a6 player, AudioItem item) {
		this.activity = player;
		this.audioItem = item;
	}

	final Audioplayer_1604367978_620a3205a6 activity;
	final AudioItem audioItem;

	@Override
	public void onLoaded(AudioLoadResult result) {
		this.activity.handleTrackLoaded(this.audioItem, result);
	}


	@Override
	public void onError(String errorMessage, int code) {
		// The message is stored here, and the status line shows it only at the activity's next
		// updateControls call.
		if (code == -3 || code == -1) {
			// Only codes -3 and -1 keep the message. Other errors leave lastErrorMessage
			// unchanged.
			this.activity.lastErrorMessage = errorMessage;
		}
	}
}
