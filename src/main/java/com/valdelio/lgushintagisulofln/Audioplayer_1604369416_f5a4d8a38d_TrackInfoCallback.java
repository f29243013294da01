/*
 * Listener for TrackLoader.loadInfo that removes the progress dialog, fills the player's info
 * fields and shows dialog 2 with the rebuilt text.
 */
package com.valdelio.lgushintagisulofln;

final class Audioplayer_1604369416_f5a4d8a38d_TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1604369416_f5a4d8a38d outer;
	final AudioItem item;

	Audioplayer_1604369416_f5a4d8a38d_TrackInfoCallback(Audioplayer_1604369416_f5a4d8a38d player,
			AudioItem item) {
		outer = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Title and description always come from the item; only artist, album and year come from
		// trackInfo.
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;

		} else {

			// A null trackInfo blanks these three fields.
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}

		outer.infoComment = "";
		outer.infoDescription = item.description;

		outer.applyTrackInfo();

		// Set after the info fields are filled and before updateControls and showDialog run.
		outer.trackInfoReady = true;

		outer.updateControls();

		outer.showDialog(2);
	}
}
