package com.mivevo.lagubataknabasatriooffline;

/**
 * Shows dialog 2 with only the item's title and description. All other info fields are cleared to
 * empty strings.
 */
final class Audio610390FallbackTask implements Runnable {

	final Audio610390 owner;
	final AudioItem item;

	Audio610390FallbackTask(Audio610390 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio610390.access$5300(owner);
		Audio610390.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio610390.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
