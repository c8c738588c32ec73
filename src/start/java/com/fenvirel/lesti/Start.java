package com.fenvirel.lesti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: launches Audio588467 under Robolectric, the Android host here, as
 * Android would, and does the host's part and no more. It copies the playlist file named on the
 * command line into the app's files, hands each service that the app starts or binds to
 * Robolectric (which records them but runs none by itself), gives MediaPlayer Robolectric's media
 * stand-in, waits for the playlist manager's answer to the screen's load, and prints the items
 * that the screen lists, then any answer other than PLAYLIST_LOADED with its status. The tests
 * host the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private static final Map<Class<?>, Service> SERVICES = new HashMap<>();

	/** Robolectric records a bind among the starts; Android starts nothing for it. */
	private static final Set<Intent.FilterComparison> BINDS = new HashSet<>();

	private static Application host;

	private static int startId;

	public static void main(final String[] args) {
		System.setProperty("lesti.playlist", args[0]);
		final Result result = new JUnitCore().run(Request.method(Start.class, "launch"));
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Files.copy(Paths.get(System.getProperty("lesti.playlist")),
				app().getFileStreamPath(Audio588467.PLAYLIST_FILE).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		final Heard answer = new Heard(Audio588467_PlaylistManager.getPackagePrefix() + "broadcast.",
				"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
		final ListView list = launchScreen().findViewById(R.id.list);
		runUntil(() -> !answer.intents.isEmpty());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(list.getItemAtPosition(i));
		}
		final Intent reply = answer.intents.get(0);
		final String action = reply.getAction();
		if (!action.endsWith(".PLAYLIST_LOADED")) {
			System.out.println(action.substring(action.lastIndexOf('.') + 1) + " (status "
					+ reply.getStringExtra("com.fenvirel.lesti.PlaylistManager.extra.STATUS") + ")");
		}
	}

	/**
	 * Has AudioCacheService answer the screen's bind, and launches the screen.
	 */
	static Audio588467 launchScreen() {
		final Intent bind = new Intent(app(), AudioCacheService.class);
		BINDS.add(new Intent.FilterComparison(bind));
		shadowOf(app()).setComponentNameAndServiceForBindService(bind.getComponent(), service(bind).onBind(bind));
		return Robolectric.buildActivity(Audio588467.class).setup().get();
	}

	/**
	 * The application. A new one stands for a new process: it starts with no services and no
	 * local broadcast receivers, and MediaPlayer gets its media stand-in.
	 */
	static Application app() {
		if (host != RuntimeEnvironment.getApplication()) {
			SERVICES.clear();
			host = RuntimeEnvironment.getApplication();
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		return host;
	}

	/**
	 * The running instance of the intent's service, created on first use as Android does.
	 */
	static Service service(final Intent intent) {
		app();
		return SERVICES.computeIfAbsent(classOf(intent),
				type -> Robolectric.buildService(type.asSubclass(Service.class), intent).create().get());
	}

	private static Class<?> classOf(final Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hands each service start that Robolectric recorded to its service and runs the main looper,
	 * until done holds; fails after ten seconds.
	 */
	static void runUntil(final BooleanSupplier done) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				if (!BINDS.contains(new Intent.FilterComparison(intent))) {
					service(intent).onStartCommand(intent, 0, ++startId);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
