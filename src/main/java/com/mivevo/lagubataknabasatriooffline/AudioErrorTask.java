package com.mivevo.lagubataknabasatriooffline;

import android.widget.Toast;

final class AudioErrorTask implements Runnable {

	final Audio610389 owner;

	AudioErrorTask(Audio610389 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Removes dialog 3, then shows a toast. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
