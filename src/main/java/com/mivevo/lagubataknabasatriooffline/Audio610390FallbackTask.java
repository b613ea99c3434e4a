package com.mivevo.lagubataknabasatriooffline;

/**
 * Shows the track info dialog with only the item's title and description. All other info fields
 * are cleared to empty strings.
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
		owner.removeDialog(Audio610390.AUDIO_DIALOG_GETTING_TRACK_INFO);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio610390.AUDIO_DIALOG_SHOWING_TRACK_INFO);
	}
}
