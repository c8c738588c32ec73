package com.fenvirel.lesti;

/**
 * Holds one item so a resolved track can be reported back for that item.
 */
final class Audio588467$16 implements TrackResolver.TaskListener {

	final Audio588467 this$0;

	final AudioItem val$item;

	@Override
	public final void onResolved(ResolvedTrack resolvedtrack) {
		Audio588467.access$3300(this$0, val$item, resolvedtrack);
	}

	Audio588467$16(Audio588467 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onFailed(String error, int code) {
		// Only codes -3 and -1 store the error text; other codes are ignored.
		if(code == -3 || code == -1)
			this$0.resolveError = error;
	}
}
