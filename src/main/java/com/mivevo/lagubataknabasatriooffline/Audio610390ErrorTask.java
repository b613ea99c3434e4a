/*
 * Runnable that reports a failed track-info lookup for an Audio610390 owner.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.widget.Toast;

final class Audio610390ErrorTask implements Runnable {

	final Audio610390 owner;

	Audio610390ErrorTask(Audio610390 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the long failure toast appears.
		owner.removeDialog(Audio610390.AUDIO_DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
