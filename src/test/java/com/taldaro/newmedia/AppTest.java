/*
 * Base class for Robolectric screen tests. Before the class it makes sure StandInServer is
 * running. Before each test it points external storage at one card directory that reports ample
 * space. After each test it clears the support library's LocalBroadcastManager singleton, so the
 * next app starts with no receivers. idleUntil drives the main looper until a condition holds, and
 * nextStarted and workersEnd build on it. workersEnd compares against a loopers() snapshot, so
 * that snapshot must be taken before the action that starts workers.
 */
package com.taldaro.newmedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldaro.newmedia.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.StandInServer;
import standin.StartApp;

/** Base of the screen tests: the stand-in server is up, and helpers wait for what a screen shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() {
		StandInServer.ensureStarted();
	}

	/**
	 * One SD card with room for the whole run, as a device has one (LocalCache keeps the path it
	 * first sees, and keeps a picture only with room).
	 */
	@Before
	public void sdCard() {
		// Resolved against the working directory, so every test in the run shares this card, and
		// files written there stay between tests; mkdirs does nothing when it already exists.
		File card = new File("target/sdcard").getAbsoluteFile();
		card.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		// 100000 blocks total, free and available for the card path, so any room check against it
		// finds plenty of space.
		ShadowStatFs.registerStats(card, 100000, 100000, 100000);
	}

	/**
	 * Each test's app gets its own local broadcasts, as each start of the app does: the support
	 * library keeps one manager a process, which would carry earlier tests' receivers along.
	 */
	@After
	public void newLocalBroadcasts() throws Exception {
		// Reflection on a private static field; if the field is absent, getDeclaredField throws
		// NoSuchFieldException and every test fails in teardown.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The receiver is null because the field is static; the next getInstance call then builds
		// a fresh manager.
		instance.set(null, null);
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds; fails after ten seconds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 200 rounds of 50 ms looper time plus 50 ms real sleep give about ten seconds of each
		// before giving up.
		for (int i = 0; i < 200; i++) {
			// Advancing the clock runs posts that have come due, so delayed messages fire; the
			// condition is first checked after one step, never before.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			// A real sleep lets background threads such as downloads and server replies progress
			// between checks.
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	/** The worker threads (not the main one, no HandlerThread) that wait in a looper of their own. */
	public static Set<Thread> loopers() {
		Set<Thread> threads = new HashSet<Thread>();
		// A thread with several Looper.loop frames is added once, since the result is a set.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : entry.getValue()) {
				// The main looper and HandlerThreads are left out, so only other threads that loop
				// on their own are counted.
				if (entry.getKey() != Looper.getMainLooper().getThread() && !(entry.getKey() instanceof HandlerThread)
						&& frame.getClassName().equals("android.os.Looper") && frame.getMethodName().equals("loop"))
					threads.add(entry.getKey());
			}
		}
		return threads;
	}

	/** Waits until the workers started since the snapshot (of loopers()) have ended. */
	public static void workersEnd(Set<Thread> before) throws Exception {
		// This holds once every looping worker now alive was already in the snapshot; workers that
		// predate it may still run.
		idleUntil(() -> before.containsAll(loopers()));
	}

	/** The fragment's view destroyed and made again while it stays attached, as a detach and attach do. */
	public static void remake(FragmentManager fm, Fragment fragment) {
		// Each commit is executed at once, so the detach tears the view down before the attach
		// builds it again.
		fm.beginTransaction().detach(fragment).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(fragment).commit();
		fm.executePendingTransactions();
	}

	/** The screen the activity opened next, waited for. */
	public static Intent nextStarted(Activity activity) throws Exception {
		// A one-element array lets the lambda store what it found, since captured locals must be
		// effectively final.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the found intent is consumed
		// and a later call yields the next one or null.
		idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the screen an intent names, as Android would. */
	public static Activity open(Intent intent) throws Exception {
		// The class is named by the intent's component, and setup takes the activity through
		// create, start, resume and visible.
		return (Activity) Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	public static String texts(View view) {
		// Delegates, so these tests and StartApp read a view tree's text the same way.
		return StartApp.texts(view);
	}

	/** The first view in the tree that shows exactly that text, or null. */
	public static View withText(View view, String text) {
		// Depth-first with children in order; the root is checked before its children.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's preferences. */
	public static SharedPreferences prefs() {
		return app().getSharedPreferences("com.taldaro.newmedia", Context.MODE_PRIVATE);
	}

	/** The text of the latest toast, ToastUtil's (which has a view of its own) or a plain one. */
	public static String toast() {
		// Assumes a toast was shown.
		View view = ShadowToast.getLatestToast().getView();
		TextView msg = view == null ? null : (TextView) view.findViewById(R.id.msg);
		// A toast whose view has no R.id.msg falls back to the text of the latest plain toast.
		return msg != null ? msg.getText().toString() : ShadowToast.getTextOfLatestToast();
	}
}
