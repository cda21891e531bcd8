package com.veltevex.hitin;

import android.widget.Toast;

	final class Audio525228$19
		implements Runnable
	{
		final Audio525228 owner;

		Audio525228$19(Audio525228 audio525228)
		{
			this.owner = audio525228;
		}

		@Override
		public final void run()
		{
			// Dialog 3 goes first; duration 1 is Toast.LENGTH_LONG.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
		}
	}
