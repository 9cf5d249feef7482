/*
 * Runs as a single JUnit test so the app can be seen under Robolectric without a device; the
 * server address reaches the app as a system property, and the outcome is printed text rather than
 * assertions.
 */
package com.alnedor.visittag;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * The start: does the host's part under Robolectric. It starts the stub server, points the app at
 * it, opens the launcher screen Login (the manifest's MyApplication comes with it), lets its
 * start-up thread finish and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(0);
		// Set before Login is built, so nothing the activity starts can run ahead of it.
		System.setProperty("visittag.server", server.getBaseUrl());
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Waits at most 10 seconds for the spinner to hide, running the main looper's queued tasks
		// each round so that UI updates posted by the start-up thread take effect.
		long end = System.currentTimeMillis() + 10000;
		while (login.findViewById(R.id.progcircle).getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("== " + login.getClass().getSimpleName() + " (server " + server.getBaseUrl() + ")");
		print(login.getWindow().getDecorView());
		server.stop();
	}

	static void print(View view) {
		// Hidden views and their whole subtrees are skipped; text views print their text, or their
		// hint in brackets when empty; image buttons print their content description; other leaf
		// views print nothing.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			System.out.println(view.getClass().getSimpleName() + ": " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
		} else if (view instanceof android.widget.ImageButton) {
			System.out.println("ImageButton: " + view.getContentDescription());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
