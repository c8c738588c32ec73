package com.fenvirel.lesti;

/**
 * What to play for an item: the cached copy's path, or the item's own URI.
 */
final class ResolvedTrack {

	final String uri;

	final boolean cached;

	ResolvedTrack(final String uri, final boolean cached) {
		this.uri = uri;
		this.cached = cached;
	}
}
