/*
 * Holds only its owner; running it writes no track field and leaves showingTrackInfo as it was, so
 * the owner's info state is kept.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

/**
 * Failure path: dismisses the loading dialog and shows a toast, and no track info dialog opens.
 */
final class Audio440793TrackInfoErrorTask implements Runnable
{
	Audio440793TrackInfoErrorTask( Audio440793 owner )
	{
		itsOwner = owner;
	}
	
	final Audio440793 itsOwner;

	@Override
	public final void run()
	{
		// 3 is the loading dialog
		itsOwner.removeDialog(3);
		Toast.makeText(itsOwner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
		return;
	}
}
