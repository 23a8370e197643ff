/*
 * Exercises LoginActivity, RegistrationActivity, logout from the main screen, and the login
 * restored from stored credentials when the app starts, all online against TestEnv's server unless
 * a test goes offline. tap() resets the dialog record before clicking, so a null result proves the
 * click showed no dialog. assertMainOffers reads the login state from the main screen: the
 * favourites button's background and enabled state, and which of login or logout the menu shows.
 * The tests call TestEnv.fresh() mid-way and then start the main screen, expecting a login only
 * when stored credentials remain.
 */
package cz.solvivel.citybee.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;
import cz.solvivel.citybee.TestEnv;
import cz.solvivel.citybee.user.LoginHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login, registration, logout, the automatic login at start and the Facebook login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private Context ctx;

	@Before
	public void setUp() {
		ctx = TestEnv.fresh();
		TestEnv.online();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the view and gives back the dialog it shows, if any. */
	private static AlertDialog tap(Activity a, int id) {
		// Without the reset, a dialog from an earlier tap would be returned.
		ShadowAlertDialog.reset();
		a.findViewById(id).performClick();
		// Lets what the click posted run before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean loggedIn() {
		return LoginHelper.getInstance().isUserLoggedIn();
	}

	/** What the main screen offers: the favourites button's state and login or logout in the menu. */
	private static void assertMainOffers(CityBeeActivity main, boolean user) {
		View fav = main.findViewById(R.id.FavoritesButton);
		// The background is identified by the resource it was created from.
		assertEquals(user ? R.drawable.bt_favorite_selector : R.drawable.but_main_fav_gray,
				shadowOf(fav.getBackground()).getCreatedFromResId());
		assertEquals(user, main.findViewById(R.id.FavoritesButton_small).isEnabled());
		// Opens the menu so the visibility of login and logout can be read.
		main.findViewById(R.id.actions_button).performClick();
		assertEquals(user ? View.GONE : View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
		assertEquals(user ? View.VISIBLE : View.GONE, main.findViewById(R.id.logout_button).getVisibility());
	}

	@Test
	public void loginGreetsBySalutationOrToastsAWrongPassword() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.userNameInput, "jana");
		type(login, R.id.passwordInput, "heslo124");
		// A wrong password shows no dialog, only a toast.
		assertNull(tap(login, R.id.loginButton));
		assertEquals(ctx.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(loggedIn());

		type(login, R.id.passwordInput, "heslo123");
		AlertDialog welcome = tap(login, R.id.loginButton);
		// The welcome message ends with the stored salutation and an exclamation mark.
		assertEquals(ctx.getString(R.string.welcome) + " Jano!", shadowOf(welcome).getMessage().toString());
		// The neutral button closes the dialog and finishes the login screen.
		welcome.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		assertTrue(loggedIn());
	}

	/** The checks in their order, each with its dialog; a taken name; then a good registration. */
	@Test
	public void registrationChecksThenRegistersAndLogsIn() {
		RegistrationActivity reg = Robolectric.setupActivity(RegistrationActivity.class);
		String name = "novak" + System.nanoTime();
		// Each row holds a field, the value typed into it, and the dialog title expected from the
		// tap before typing it. For example, the password "tajne" has five characters, so the next
		// tap gives the six-character message before "tajne1" is typed.
		Object[][] steps = {
				{ R.id.regUserNameInput, name, R.string.registration_title_isempty },
				{ R.id.salutationInput, "Nováku", R.string.registration_solutation_isempty },
				{ R.id.regPasswordInput, "tajne", R.string.registration_pasword_isempty },
				{ R.id.regPasswordInput, "tajne1", R.string.registration_paswork_six_char },
				{ R.id.passwordVerifyInput, "tajne1", R.string.registration_parword_again } };
		for (Object[] step : steps) {
			assertEquals(ctx.getString((Integer) step[2]), shadowOf(tap(reg, R.id.registerButton)).getTitle().toString());
			type(reg, (Integer) step[0], (String) step[1]);
		}

		// A user name that already exists.
		type(reg, R.id.regUserNameInput, "jana");
		assertEquals(ctx.getString(R.string.registration_failed), shadowOf(tap(reg, R.id.registerButton)).getTitle().toString());
		// The toast is longer than the failure title, so it carries more detail.
		assertTrue(ShadowToast.getTextOfLatestToast().length() > ctx.getString(R.string.registration_failed).length());
		assertFalse(loggedIn());

		type(reg, R.id.regUserNameInput, name);
		// A successful registration shows no dialog; it logs in and goes to the main screen.
		assertNull(tap(reg, R.id.registerButton));
		assertEquals(ctx.getString(R.string.login_true), ShadowToast.getTextOfLatestToast());
		assertEquals(CityBeeActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reg.isFinishing());
		assertTrue(loggedIn());

		TestEnv.fresh();
		// From a fresh state, the new account logs in and has its salutation stored.
		assertTrue(LoginHelper.getInstance().login(ctx, name, "tajne1"));
		assertEquals("Nováku", LoginHelper.getInstance().getSalutation());
	}

	/** The logged-out main screen offers the login screen again */
	@Test
	public void logoutFromMenuDeletesStoredCredentials() {
		assertTrue(LoginHelper.getInstance().login(ctx, "jana", "heslo123"));
		CityBeeActivity main = TestEnv.startMain().get();
		assertMainOffers(main, true);
		main.findViewById(R.id.logout_button).performClick();
		// Logging out confirms with a toast and changes what the main screen offers.
		assertEquals(ctx.getString(R.string.login_logout), ShadowToast.getTextOfLatestToast());
		assertFalse(loggedIn());
		assertMainOffers(main, false);
		main.findViewById(R.id.login_button).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		TestEnv.fresh();
		// Started again from a fresh state and offline, nobody is logged in, so logout removed the
		// stored credentials.
		TestEnv.offline();
		TestEnv.startMain();
		assertFalse(loggedIn());
	}

	/** Online by the stored hash, offline as an offline login */
	@Test
	public void storedCredentialsLogInAgainAtStart() {
		// External storage is mounted, so the check below would find a file written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(LoginHelper.getInstance().login(ctx, "jana", "heslo123"));
		// kept where other apps can't read them
		assertFalse(new File(Environment.getExternalStorageDirectory(), "CityBee_usrinfo").exists());
		TestEnv.fresh();
		// Online, the stored credentials log in again at start, with a session.
		assertMainOffers(TestEnv.startMain().get(), true);
		assertEquals("Jano", LoginHelper.getInstance().getSalutation());
		assertTrue(LoginHelper.getInstance().getSession().length() > 0);

		TestEnv.fresh();
		TestEnv.offline();
		assertMainOffers(TestEnv.startMain().get(), true);
		// Offline, the user is still logged in but has no session.
		assertNull(LoginHelper.getInstance().getSession());
	}

	/** The stand-in's token logs in at the server; the stored credentials keep it for a start offline */
	@Test
	public void facebookLoginThroughStandIn() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// The welcome for this login uses a generic salutation instead of a stored one.
		AlertDialog welcome = tap(login, R.id.fbLoginButton);
		assertEquals(ctx.getString(R.string.welcome) + " uživateli Facebooku!", shadowOf(welcome).getMessage().toString());
		welcome.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		assertTrue(loggedIn());

		TestEnv.fresh();
		TestEnv.offline();
		// The stored credentials still log the user in offline at start.
		TestEnv.startMain();
		assertTrue(loggedIn());
	}
}
