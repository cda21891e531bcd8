package com.veltevex.hitin;

	final class Audio525228$17
		implements MetadataListener
	{
		final Audio525228 owner;
		final AudioItem item;

		Audio525228$17(Audio525228 audio525228, AudioItem audioitem)
		{
			this.owner = audio525228;
			this.item = audioitem;
		}

		@Override
		public final void onMetadata(TrackMetadata trackmetadata)
		{
			// Dialog 3 is removed before the fields are filled, and dialog 2 is shown last.
			owner.removeDialog(3);
			Audio525228.access$5300(owner);
			owner.trackInfoTitle = item.title;
			// Null metadata blanks artist, album and year so values from an earlier track never
			// show.
			if (trackmetadata != null)
			{
				owner.trackInfoArtist = trackmetadata.artist;
				owner.trackInfoAlbum = trackmetadata.album;
				owner.trackInfoYear = trackmetadata.year;
			} else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// Cleared on every path here.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio525228.access$5100(owner);
			owner.showingTrackInfo = true;
			Audio525228.access$5500(owner);
			owner.showDialog(2);
		}
	}
