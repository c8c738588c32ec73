package com.fenvirel.lesti;

/**
 * One track of a playlist.
 */
final class AudioItem {

	final String name;

	final String details;

	/** The track's URI or local path. */
	final String uri;

	final String type;

	AudioItem(final String name, final String details, final String uri, final String type) {
		this.name = name;
		this.details = details;
		this.uri = uri;
		this.type = type;
	}
}
