/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

	final class TrackInfoFailureTask implements Runnable 
	{
		final Audio440809 owner;
		
		TrackInfoFailureTask (Audio440809 theOwner)
		{
			owner = theOwner;
		}
		
		@Override
		public final void run ()
		{
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
