/*
 * Runnable passed to TrackLoader.loadInfo as its second handler. When run, it closes the progress
 * dialog and shows dialog 2 built from the item alone.
 */
package com.valdelio.lgushintagisulofln;

final class Audioplayer_1604367978_620a3205a6_ShowTrackInfoTask implements Runnable {
	Audioplayer_1604367978_620a3205a6_ShowTrackInfoTask(Audioplayer_1604367978_620a3205a6 player, AudioItem item) {
		this.activity = player;
		this.audioItem = item;
	}

	final Audioplayer_1604367978_620a3205a6 activity;
	final AudioItem audioItem;

	/**
	 * Fills dialog 2 from the item alone, without track info: only title and path are set and
	 * every other field is cleared.
	 */
	@Override
	public void run() {
		// dialog 3 shows progress, dialog 2 shows the track info
		activity.removeDialog(3);
		// infoReady stays false from resetTrackInfo until the fields are set, and applyTrackInfo
		// runs before showDialog so onPrepareDialog reads the new text.
		activity.resetTrackInfo();
		activity.updateControls();
		activity.infoTitle = audioItem.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = audioItem.path;
		activity.applyTrackInfo();
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
