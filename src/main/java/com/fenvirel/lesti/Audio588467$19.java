package com.fenvirel.lesti;

import android.widget.Toast;

final class Audio588467$19 implements Runnable {

	final Audio588467 this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio588467$19(Audio588467 audio) {
		this$0 = audio;
	}
}
