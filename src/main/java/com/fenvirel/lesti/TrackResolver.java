package com.fenvirel.lesti;

/**
 * Resolves an item to what to play: its cached copy when the audio cache holds one, else its
 * own URI.
 */
final class TrackResolver {

	interface TaskListener {

		void onResolved(ResolvedTrack resolvedTrack);

		void onFailed(String error, int code);
	}

	private final AudioCacheApi cache;

	TrackResolver(final AudioCacheApi cache) {
		this.cache = cache;
	}

	/**
	 * Reports back before it returns. An item that names no track fails with code -1.
	 */
	void resolve(final AudioItem item, final TaskListener listener) {
		if ((item.uri == null) || item.uri.isEmpty()) {
			listener.onFailed("This item names no track", -1);
		} else if ((cache != null) && cache.isDownloaded(item.uri)) {
			listener.onResolved(new ResolvedTrack(cache.getItemPath(item.uri), true));
		} else {
			listener.onResolved(new ResolvedTrack(item.uri, false));
		}
	}
}
