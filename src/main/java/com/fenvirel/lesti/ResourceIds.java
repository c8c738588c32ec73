package com.fenvirel.lesti;

/**
 * The app's resource arrays under the names the code uses.
 */
final class ResourceIds {

	private ResourceIds() {
	}

	static final class StyleableResources {

		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private StyleableResources() {
		}
	}
}
