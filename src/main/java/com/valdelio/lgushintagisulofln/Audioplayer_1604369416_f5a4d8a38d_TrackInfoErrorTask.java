/*
 * Runs when TrackLoader.loadInfo fails: it removes progress dialog 3 and shows a long toast,
 * leaving the info fields as they were.
 */
package com.valdelio.lgushintagisulofln;

import android.widget.Toast;

final class Audioplayer_1604369416_f5a4d8a38d_TrackInfoErrorTask implements Runnable {
	final Audioplayer_1604369416_f5a4d8a38d outer;

	Audioplayer_1604369416_f5a4d8a38d_TrackInfoErrorTask(Audioplayer_1604369416_f5a4d8a38d player) {
		outer = player;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
