/*
 * Fills the owner's track-info fields from the item and the fetched metadata, then swaps the
 * progress dialog for the track-info dialog.
 */
package com.mivevo.lagubataknabasatriooffline;

/**
 * Called once a remote track's info has been loaded.
 */
final class Audio610390InfoListener implements InfoCallback {

	final Audio610390 owner;
	final AudioItem item;

	Audio610390InfoListener(Audio610390 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfoReady(TrackMetadata info) {
		owner.removeDialog(Audio610390.AUDIO_DIALOG_GETTING_TRACK_INFO);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Each new info dialog starts scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(Audio610390.AUDIO_DIALOG_SHOWING_TRACK_INFO);
	}
}
