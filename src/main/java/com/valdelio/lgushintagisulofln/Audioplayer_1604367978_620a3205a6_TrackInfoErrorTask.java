/*
 * Runnable for a failed loadInfo: it closes the progress dialog and shows a long toast, leaving
 * the info fields and dialog 2 as they were.
 */
package com.valdelio.lgushintagisulofln;

import android.widget.Toast;

final class Audioplayer_1604367978_620a3205a6_TrackInfoErrorTask implements Runnable {
	Audioplayer_1604367978_620a3205a6_TrackInfoErrorTask(Audioplayer_1604367978_620a3205a6 player) {
		this.activity = player;
	}
	final Audioplayer_1604367978_620a3205a6 activity;
	@Override
	public void run() {
		// dialog 3 shows progress
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
