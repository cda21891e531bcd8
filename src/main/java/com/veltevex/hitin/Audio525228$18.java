package com.veltevex.hitin;

	final class Audio525228$18
		implements Runnable
	{
		final Audio525228 owner;
		final AudioItem item;

		Audio525228$18(Audio525228 audio525228, AudioItem audioitem)
		{
			this.owner = audio525228;
			this.item = audioitem;
		}

		@Override
		public final void run()
		{
			// Without metadata, title and description come from the item and every other field is
			// blank.
			owner.removeDialog(3);
			Audio525228.access$5300(owner);
			Audio525228.access$5500(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio525228.access$5100(owner);
			owner.showingTrackInfo = true;
			// showingTrackInfo is set before dialog 2 opens.
			owner.showDialog(2);
		}
	}
