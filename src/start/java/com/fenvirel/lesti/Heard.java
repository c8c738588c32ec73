/*
 * Registers itself with the app's LocalBroadcastManager as soon as it is built, for each prefixed
 * action in the default category, and keeps every intent it receives in arrival order; last scans
 * that list and returns the newest whose action ends with the given name.
 */
package com.fenvirel.lesti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the local broadcasts of the actions given. */
final class Heard extends BroadcastReceiver {

	/**
	 * Copy-on-write, so a test can iterate or clear the list while onReceive adds to it.
	 */
	final List<Intent> intents = new CopyOnWriteArrayList<>();

	Heard(final String prefix, final String... actions) {
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(prefix + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Start.app()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		intents.add(intent);
	}

	/** The last broadcast whose action ends with the name given, or null. */
	Intent last(final String name) {
		Intent found = null;
		for (Intent intent : intents) {
			// Later matches overwrite earlier ones, so the newest broadcast with that suffix wins.
			found = intent.getAction().endsWith("." + name) ? intent : found;
		}
		return found;
	}
}
