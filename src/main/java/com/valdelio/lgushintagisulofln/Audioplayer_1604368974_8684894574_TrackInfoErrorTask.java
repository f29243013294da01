/*
 * Handler passed to TrackLoader.loadInfo for a failed info request.
 */
package com.valdelio.lgushintagisulofln;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast. Track fields and trackInfoLoaded are left
 * unchanged.
 */
final class Audioplayer_1604368974_8684894574_TrackInfoErrorTask implements Runnable
{
final Audioplayer_1604368974_8684894574 outer;
	Audioplayer_1604368974_8684894574_TrackInfoErrorTask (final Audioplayer_1604368974_8684894574 player)
	{
		this.outer = player;
		
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Only the toast signals the failure; dialog 2 is not shown.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	
	}

}
