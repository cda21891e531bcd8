package com.veltevex.hitin;

	final class Audio525228$16
		implements CacheFetchTask.ResultListener
	{
		final Audio525228 owner;
		final AudioItem item;

		Audio525228$16(Audio525228 audio525228, AudioItem audioitem)
		{
			this.owner = audio525228;
			this.item = audioitem;
		}

		/**
		 * Only error codes -1 and -3 keep the message in lastBad7Html; every other code is
		 * ignored.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			Audio525228.access$3300(owner, item, trackinfo);
		}

		@Override
		public final void onError(String s, int i)
		{
			switch (i)
			{
				default:
				return;

				case -1:
				case -3:
				owner.lastBad7Html = s;
				break;
			}
		}
	}
