package com.fenvirel.lesti;

import android.widget.Toast;

final class Audio588467$19 implements Runnable {

	final Audio588467 this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio588467$19(Audio588467 audio) {
		this$0 = audio;
	}
}
