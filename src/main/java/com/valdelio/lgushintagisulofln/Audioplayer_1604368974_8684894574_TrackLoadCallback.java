/*
 * Sends TrackLoader.load outcomes for one tapped item back to the player.
 */
package com.valdelio.lgushintagisulofln;

/**
 * Load callback bound to one player and one item. Results are forwarded together with that item.
 */
final class Audioplayer_1604368974_8684894574_TrackLoadCallback implements TrackLoader.AudioLoadCallback {
	final Audioplayer_1604368974_8684894574 outer;
	final AudioItem item;
	
	Audioplayer_1604368974_8684894574_TrackLoadCallback(Audioplayer_1604368974_8684894574 player, AudioItem audioItem)
	{
		this.outer = player;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(AudioLoadResult result) {
		 // The stored item is forwarded, not the player's current selection, so a late result is
		 // still paired with the item it was requested for.
		 this.outer.handleTrackLoaded(this.item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Keep the message only for the codes -3 and -1
		if ((code == -3) || (code == -1)) {
			 // Only the field is written; the status line shows it the next time updateControls
			 // runs.
			 this.outer.errorMessage = message;
		}
	}
	
}
