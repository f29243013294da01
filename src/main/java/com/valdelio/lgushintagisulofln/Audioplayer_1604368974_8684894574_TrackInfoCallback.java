/*
 * Listener given to TrackLoader.loadInfo; it takes artist, album and genre from the TrackInfo and
 * everything else from the AudioItem it was built with, then rebuilds the player's dialog text.
 */
package com.valdelio.lgushintagisulofln;

/**
 * Fills the player's track fields once track info arrives, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1604368974_8684894574_TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1604368974_8684894574 outer;
	final AudioItem item;
	
	Audioplayer_1604368974_8684894574_TrackInfoCallback(Audioplayer_1604368974_8684894574 player, AudioItem audioItem)
	{
		this.outer = player;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{

		 // The progress dialog is removed first so the next info request creates a new one.
		 this.outer.removeDialog(3);
		 this.outer.resetTrackInfo();
		 // The title and description always come from the item, never from info.
		 this.outer.trackTitle = item.title;
		 // With null info, artist, album and genre are blanked instead of keeping the previous
		 // track's values.
		 if (info != null) {
			this.outer.trackArtist = info.artist;
			 this.outer.trackAlbum = info.album;
			 this.outer.trackGenre = info.genre;
			
		 } else {
		 	
			 this.outer.trackArtist = "";
			 this.outer.trackAlbum = "";
			 this.outer.trackGenre = "";
		}
		 this.outer.trackComment = "";
		 this.outer.trackDescription = item.description;
		 // Runs after every field is written; showDialog(2) below displays this text through
		 // onPrepareDialog.
		 this.outer.applyTrackInfo();
		 this.outer.trackInfoLoaded = true;
		 // Unlike ShowTrackInfoTask, this call comes after trackInfoLoaded is set.
		 this.outer.updateControls();
		 this.outer.showDialog(2);

	}
	
}
