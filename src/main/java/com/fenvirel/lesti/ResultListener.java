/*
 * A single-method callback that is handed one TrackInfo result.
 */
package com.fenvirel.lesti;

interface ResultListener {

	void onResult(TrackInfo trackInfo);
}
