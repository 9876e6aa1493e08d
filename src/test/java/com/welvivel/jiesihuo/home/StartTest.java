/*
 * Checks the launcher's route: with no saved user, MainActivity leaves LoginActivity on top; after
 * signIn saves the server's user, a second launch leaves the home screen on top.
 */
package com.welvivel.jiesihuo.home;

import static org.junit.Assert.assertTrue;

import com.welvivel.jiesihuo.AppHost;
import com.welvivel.jiesihuo.AppTestCase;
import com.welvivel.jiesihuo.login.LoginActivity;

import org.junit.Test;

/** The launcher opens home when signed in, else sign-in. */
public class StartTest extends AppTestCase {

	@Test
	public void launcherOpensSignInWhenSignedOutAndHomeWhenSignedIn() throws Exception {
		launch(MainActivity.class, null);
		AppHost.runFor(50);
		assertTrue(AppHost.top() instanceof LoginActivity);

		signIn("xiaoming");
		launch(MainActivity.class, null);
		AppHost.runFor(50);
		assertTrue(AppHost.top() instanceof JieSiHuoHomeActivity);
	}
}
