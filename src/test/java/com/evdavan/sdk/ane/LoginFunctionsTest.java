/*
 * Tests the login extension functions by calling them by name on the context SdkTestCase builds.
 * Each test checks the status event codes, the object doLoginResult fills and which start screen
 * opens. Singletons start fresh in every test, but the saved login of an account logged in earlier
 * in the same test is still there, and the auto-login and switch tests rely on that.
 */
package com.evdavan.sdk.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.adobe.fre.FREObject;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.ui.login.StartAccountActivity;

import org.junit.Test;

/** The ANE's start and login functions, called by name as the AIR host calls them. */
public class LoginFunctionsTest extends SdkTestCase {

    @Test
    public void initSdkStoresTheAppInfoAndWithoutItDoLoginReportsTwo() throws Exception {
        // Before initSDK, doLogin dispatches only code 2 and starts no screen.
        call("doLogin");
        assertEquals("2", eventCodes());
        assertNull(shadowOf(game).getNextStartedActivity());

        // The fourth argument, 3 here, is read back as the screen orientation.
        call("initSDK", FREObject.newObject(APP_ID), FREObject.newObject(APP_KEY), FREObject.newObject(CHANNEL_ID),
                FREObject.newObject(3));
        assertEquals(APP_ID, CorePlatform.getInstance().getAppId(game));
        assertEquals(APP_KEY, CorePlatform.getInstance().getAppKey(game));
        assertEquals(CHANNEL_ID, CorePlatform.getInstance().getChannelId(game));
        assertEquals(3, EvdavanPlatform.getInstance().getScreenOrientation());
    }

    @Test
    public void doLoginWithAccountAndPasswordReportsOneAndDoLoginResultFillsTheAccount() throws Exception {
        initSdk();
        Account registered = register("player@mail.example", "player1", "secret1");
        // Registering alone logs nobody in, so loginStatus is still 0.
        assertEquals(0, loginResult().getProperty("loginStatus").getAsInt());

        StartAccountActivity start = startScreenOf("doLogin");
        // doLogin with no saved login opens StartAccountActivity on the fragment named
        // START_ACCOUNT_FRAGMENT.
        assertEquals("START_ACCOUNT_FRAGMENT", start.getIntent().getStringExtra("EXTRA_FRAGMENT_TAG"));
        logInOnForm(start, "lib_evdavan_start_layout", "player@mail.example", "secret1");

        // Code 4 then code 1 are dispatched, and the start screen closes along with the form.
        assertEquals("4,1", eventCodes());
        assertTrue(start.isFinishing());
        FREObject result = loginResult();
        assertEquals(registered.getUserId(), result.getProperty("userId").getAsInt());
        assertEquals("player1", result.getProperty("nick").getAsString());
        assertEquals(1, result.getProperty("loginStatus").getAsInt());
        // The token handed to the game is one the server maps back to the registered user.
        assertEquals(registered.getUserId(), server.userForToken(result.getProperty("token").getAsString()).id);
    }

    @Test
    public void aSavedValidTokenLogsInWithoutAScreenAndARevokedOneOpensTheSelectScreen() throws Exception {
        initSdk();
        register("saved@mail.example", "saved1", "secret1");
        logIn("saved@mail.example", "secret1");

        // With a saved token, doLogin logs in again with no screen and adds a second code 1; the
        // bind info comes separately, hence the second wait.
        call("doLogin");
        waitUntil("the auto-login", () -> eventCodes().equals("4,1,1"));
        waitUntil("its bind info", () -> CorePlatform.getInstance().getCurrentAccount(game).getBindInfo() != null);
        assertNull(shadowOf(game).getNextStartedActivity());

        // Once the server revokes the token, doLogin opens the select fragment instead and
        // dispatches no new code.
        server.revokeToken(loginResult().getProperty("token").getAsString());
        StartAccountActivity select = startScreenOf("doLogin");
        assertEquals("SELECT_ACCOUNT_FRAGMENT", select.getIntent().getStringExtra("EXTRA_FRAGMENT_TAG"));
        assertEquals("4,1,1", eventCodes());
    }

    @Test
    public void doSwitchAccountLogsOutAndLogsInAsAnotherAccount() throws Exception {
        initSdk();
        register("first@mail.example", "first1", "secret1");
        Account second = register("second@mail.example", "second1", "secret2");
        logIn("first@mail.example", "secret1");

        StartAccountActivity select = startScreenOf("doSwitchAccount");
        // doSwitchAccount adds code 5 and drops loginStatus to 0 before any new login; the select
        // screen shows the previous account's nick.
        assertEquals("4,1,5", eventCodes());
        FREObject loggedOut = loginResult();
        assertEquals(0, loggedOut.getProperty("loginStatus").getAsInt());
        assertEquals("first1", ((TextView) view(select, "lib_name")).getText().toString());

        // lib_local_login on the select screen leads to the same form, and the new login adds 4
        // and 1 again.
        logInOnForm(select, "lib_local_login", "second@mail.example", "secret2");
        assertEquals("4,1,5,4,1", eventCodes());
        assertEquals(second.getUserId(), loginResult().getProperty("userId").getAsInt());
    }
}
