package com.sellaren;

import android.app.Activity;

import com.dalmeria.studio.Dispatcher;
import com.sellaren.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.Backend;

/**
 * The app's start (README): runs the app in Robolectric from the manifest's launcher against the
 * backend replacement, follows the screens the app opens, prints each screen's visible text and
 * saves a screenshot of each under target/screens. With -Dlogin=email:password it signs in on the
 * Login screen as a user would and goes on to Home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		Backend.start();
		String login = System.getProperty("login", "");
		Screens.network(true);
		Activity screen = Screens.start(Dispatcher.class, null);
		for (int n = 1; screen != null; n++) {
			Screens.pump(1500);
			String name = screen.getClass().getSimpleName();
			File shot = new File("target/screens/" + n + "-" + name + ".png");
			Screens.screenshot(screen, shot);
			System.out.println("=== " + name + " (" + shot + ")\n" + Screens.text(screen));
			if (screen instanceof HomeActivity)
				break;
			if (screen instanceof LoginActivity) {
				if (!login.contains(":"))
					break;
				Screens.type(screen, R.id.edit_email, login.substring(0, login.indexOf(':')));
				Screens.type(screen, R.id.edit_password, login.substring(login.indexOf(':') + 1));
				Screens.click(screen, "Sign in");
			}
			screen = Screens.next(screen, 30000);
		}
	}
}
