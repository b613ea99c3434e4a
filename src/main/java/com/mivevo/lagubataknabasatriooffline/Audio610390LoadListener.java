/*
 * Forwards a loaded track to the owner for display and keeps only some failure messages.
 */
package com.mivevo.lagubataknabasatriooffline;

/**
 * Receives the result of loading a remote track's info.
 */
final class Audio610390LoadListener implements RemoteTrackInfoLoader.LoadCallback {

	final Audio610390 owner;
	final AudioItem item;

	Audio610390LoadListener(Audio610390 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onLoadFailed(String error, int code) {
		// Only codes -3 and -1 keep the error text in lastErrorHtml; other codes are dropped.
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastErrorHtml = error;
	}
}
