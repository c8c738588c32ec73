package com.fenvirel.lesti;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, tracks, and the options, metadata and extras that travel with it.
 * A playlist file is a JSON object: "id", "name", "timestamp" (milliseconds), "entries" (objects
 * with "name", "details", "uri" and "type"), "options", "metadata" and "extras".
 */
final class Playlist {

	final String id;

	final String name;

	final List<AudioItem> entries;

	final JSONObject options;

	final JSONObject metadata;

	final JSONObject extras;

	/**
	 * Takes what the loader read. The context and flags are not used.
	 */
	Playlist(final PlaylistLoader loader, final Context context, final byte flags) {
		this(loader.id, loader.name, loader.entries, loader.options, loader.metadata, loader.extras);
	}

	private Playlist(final String id, final String name, final List<AudioItem> entries,
			final JSONObject options, final JSONObject metadata, final JSONObject extras) {
		this.id = id;
		this.name = name;
		this.entries = entries;
		this.options = options;
		this.metadata = metadata;
		this.extras = extras;
	}

	/**
	 * Loads a playlist file from the app's files, or saves one there.
	 */
	static final class PlaylistLoader {

		enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		volatile LoaderState state = LoaderState.PENDING;

		/** The time stored in the file, in milliseconds. */
		long timestamp;

		private String id = "";
		private String name = "";
		private List<AudioItem> entries = new ArrayList<>();
		private JSONObject options = new JSONObject();
		private JSONObject metadata = new JSONObject();
		private JSONObject extras = new JSONObject();

		PlaylistLoader() {
		}

		PlaylistLoader(final Playlist playlist) {
			this.id = playlist.id;
			this.name = playlist.name;
			this.entries = playlist.entries;
			this.options = playlist.options;
			this.metadata = playlist.metadata;
			this.extras = playlist.extras;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file is absent; content it cannot read ends in
		 * FAILED.
		 */
		void load(final Context context, final String filename) throws IOException {
			start();
			final byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
			try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
				in.readFully(bytes);
			}
			try {
				final JSONObject file = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
				final JSONArray items = file.getJSONArray("entries");
				timestamp = file.optLong("timestamp");
				id = file.optString("id");
				name = file.optString("name");
				options = object(file, "options", options);
				metadata = object(file, "metadata", metadata);
				extras = object(file, "extras", extras);
				for (int i = 0; (i < items.length()) && !isCancelled(); i++) {
					final JSONObject item = items.getJSONObject(i);
					entries.add(new AudioItem(item.optString("name"), item.optString("details"),
							item.optString("uri"), item.optString("type")));
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
			finish();
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		void save(final Context context, final String filename) throws IOException {
			start();
			timestamp = System.currentTimeMillis();
			final byte[] bytes;
			try {
				final JSONArray items = new JSONArray();
				for (AudioItem item : entries) {
					items.put(new JSONObject().put("name", item.name).put("details", item.details)
							.put("uri", item.uri).put("type", item.type));
				}
				bytes = new JSONObject().put("id", id).put("name", name).put("timestamp", timestamp)
						.put("entries", items).put("options", options).put("metadata", metadata)
						.put("extras", extras).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(bytes);
			}
			finish();
		}

		private static JSONObject object(final JSONObject file, final String name, final JSONObject absent) {
			final JSONObject value = file.optJSONObject(name);
			return (value != null) ? value : absent;
		}

		private void start() {
			if (state == LoaderState.PENDING) {
				state = LoaderState.RUNNING;
			}
		}

		private void finish() {
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}
	}

	/**
	 * Builds a new playlist from the entries given and one more item per file.
	 */
	static final class PlaylistExpander {

		enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;

		List<AudioItem> entries;
		JSONObject options;
		JSONObject metadata;
		JSONObject extras;

		private final String id;
		private final String name;
		private List<AudioItem> expanded = new ArrayList<>();

		PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Adds to a copy of entries one item per file, named by the title and described by the
		 * description at the same index; a shorter array leaves the field empty.
		 */
		PlaylistExpander expand(final String[] files, final String[] titles,
				final String[] descriptions, final String[] trackTypes) {
			if (state == ExpanderState.PENDING) {
				state = ExpanderState.RUNNING;
			}
			expanded = (entries != null) ? new ArrayList<>(entries) : new ArrayList<AudioItem>();
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				expanded.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(trackTypes, i)));
			}
			if (state == ExpanderState.RUNNING) {
				state = ExpanderState.DONE;
			}
			return this;
		}

		Playlist build() {
			return new Playlist(id, name, expanded, options, metadata, extras);
		}

		private static String at(final String[] array, final int i) {
			return (i < array.length) ? array[i] : "";
		}
	}
}
