/*
 * Runnable for TrackLoader.loadInfo that shows the info dialog with title and description taken
 * from the item and the other four fields blank.
 */
package com.valdelio.lgushintagisulofln;

final class Audioplayer_1604369416_f5a4d8a38d_ShowTrackInfoTask implements Runnable {
	final Audioplayer_1604369416_f5a4d8a38d outer;
	final AudioItem item;

	Audioplayer_1604369416_f5a4d8a38d_ShowTrackInfoTask(Audioplayer_1604369416_f5a4d8a38d player,
			AudioItem item) {
		outer = player;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// It reads only selected and failedFilename, so it can run before the fields are filled.
		outer.updateControls();

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;

		outer.applyTrackInfo();

		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
