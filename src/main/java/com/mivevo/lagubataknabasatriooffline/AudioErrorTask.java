/*
 * Runnable that reports a failed track-info lookup for an Audio610389 owner.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.widget.Toast;

final class AudioErrorTask implements Runnable {

	final Audio610389 owner;

	AudioErrorTask(Audio610389 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes the progress dialog before the long failure toast.
		owner.removeDialog(Audio610389.DialogId.TRACK_GETTING_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
