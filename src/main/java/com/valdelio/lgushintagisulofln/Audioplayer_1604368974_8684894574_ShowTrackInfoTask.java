/*
 * Runnable handed to TrackLoader.loadInfo that drops the progress dialog, builds the info text
 * from the AudioItem alone and shows dialog 2.
 */
package com.valdelio.lgushintagisulofln;

/**
 * Fallback that fills only the title and description from the item and blanks every other track
 * field before showing dialog 2.
 */
final class Audioplayer_1604368974_8684894574_ShowTrackInfoTask implements Runnable {
	final Audioplayer_1604368974_8684894574 outer;
	final AudioItem item;

	Audioplayer_1604368974_8684894574_ShowTrackInfoTask(Audioplayer_1604368974_8684894574 player, AudioItem audioItem)
	{
		this.outer = player;
		this.item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// removeDialog, not dismiss, so the next showDialog(3) builds a new progress dialog.
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		// Called here before the fields are set, unlike in TrackInfoCallback.
		this.outer.updateControls();
		this.outer.trackTitle = item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackDescription = item.description;
		// Must follow all six field writes, since showDialog(2) then shows the text built here.
		this.outer.applyTrackInfo();
		this.outer.trackInfoLoaded = true;
		this.outer.showDialog(2);
		
	}
	
}
