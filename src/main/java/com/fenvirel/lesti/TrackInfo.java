package com.fenvirel.lesti;

/**
 * A track file's title, artist and album tags.
 */
final class TrackInfo {

	final String title;

	final String subtitle;

	final String description;

	TrackInfo(final String title, final String subtitle, final String description) {
		this.title = title;
		this.subtitle = subtitle;
		this.description = description;
	}
}
