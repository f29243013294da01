/*
 * Receives the result of TrackLoader.loadInfo for one item. It closes the progress dialog and
 * shows dialog 2 with the item's title and path plus the artist, album and genre from the info.
 */
package com.valdelio.lgushintagisulofln;

final class Audioplayer_1604367978_620a3205a6_TrackInfoCallback implements TrackInfoListener {
	Audioplayer_1604367978_620a3205a6_TrackInfoCallback(Audioplayer_1604367978_620a3205a6 player, AudioItem item) {
		this.activity = player;
		this.audioItem = item;
	}

	final Audioplayer_1604367978_620a3205a6 activity;
	final AudioItem audioItem;

	@Override
	public void onTrackInfo(TrackInfo info) {
		// dialog 3 shows progress, dialog 2 shows the track info
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.infoTitle = audioItem.title;
		// A null info clears artist, album and genre, so values from a previously shown item do
		// not appear in dialog 2.
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// The comment field is always left empty here, whatever the info holds.
		activity.infoComment = "";
		activity.infoPath = audioItem.path;
		// The text is built before showDialog(2) so that onPrepareDialog sets the new message.
		activity.applyTrackInfo();
		// The info fields are filled and marked ready before dialog 2 is shown.
		activity.infoReady = true;
		activity.updateControls();
		activity.showDialog(2);
	}
}
