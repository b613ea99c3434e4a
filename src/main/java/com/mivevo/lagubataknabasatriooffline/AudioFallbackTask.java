package com.mivevo.lagubataknabasatriooffline;

/**
 * Shows the track info dialog with only the item's title and description. All other info fields
 * are cleared to empty strings.
 */
final class AudioFallbackTask implements Runnable {

	final Audio610389 owner;
	final AudioItem item;

	AudioFallbackTask(Audio610389 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(Audio610389.DialogId.TRACK_GETTING_INFO);
		owner.infoLoader = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio610389.DialogId.TRACK_INFO);
	}
}
