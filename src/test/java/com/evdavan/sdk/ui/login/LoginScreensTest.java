/*
 * Drives the login flows from the start screen that doLogin opens, through LoginActivity,
 * RegisterActivity and GameActivateActivity, against the server. The tests check toasts, the
 * current account and the event codes reported so far. closeInto chains the screens: each one must
 * finish before its result is delivered to the screen that opened it, so tests close the innermost
 * screen first. eventCodes is a comma-joined string that keeps growing across a test, so later
 * assertions include earlier codes.
 */
package com.evdavan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.ui.BaseForumResultAsyncTask;
import com.evdavan.sdk.ui.BaseResultAsyncTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screens, from doLogin's first screen to the login event, against the server stand-in. */
public class LoginScreensTest extends SdkTestCase {

    private static void waitForScreenWith(Activity activity, String idName) throws Exception {
        // Polls until a view with that id name is shown on the screen, which is how a step within
        // the same activity is detected.
        waitUntil("a screen with " + idName, () -> isShown(activity, idName));
    }

    /** Waits for a screen to close and hands its result to the one that opened it. */
    private static void closeInto(Activity from, Activity to) throws Exception {
        // Waits for finish before delivering. The opener only moves on, and finishes in turn, once
        // it has the result.
        waitUntil(from + " to close", from::isFinishing);
        deliverResult(from, to);
    }

    private static void waitForToast() throws Exception {
        // Any non-null latest toast passes, so a test expecting a fresh toast resets toasts first,
        // or an earlier one would satisfy this at once.
        waitUntil("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    private int loginStatus() throws Exception {
        // Read from the login result's properties. Registered and third-party logins are expected
        // to give 1 here, and quick start 2.
        return loginResult().getProperty("loginStatus").getAsInt();
    }

    @Test
    public void anEmptyAccountIsRefusedBeforeAnyRequestAndAWrongPasswordLogsNobodyIn() throws Exception {
        initSdk();
        register("player@mail.example", "player1", "secret1");
        LoginActivity login = localLogin(startScreenOf("doLogin"), "lib_evdavan_start_layout");

        // Counts dialogs before the tap. An unchanged count afterwards means no loading dialog
        // opened, so no request was made.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Only the password is entered; the account field stays empty.
        enter(login, "lib_password", "secret1");
        tap(login, "lib_login_button");
        assertEquals(string(login, "LocalLoginFragment_2"), ShadowToast.getTextOfLatestToast());
        assertEquals("no loading dialog, no request", dialogs, ShadowDialog.getShownDialogs().size());

        // Resets toasts so waitForToast below waits for the server's answer rather than the
        // previous toast.
        ShadowToast.reset();
        enter(login, "lib_account", "player@mail.example");
        enter(login, "lib_password", "secret2");
        tap(login, "lib_login_button");
        waitForToast();
        // The error text the server returns for a wrong password. The screen stays open, nobody is
        // current and no event is reported.
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(CorePlatform.getInstance().getCurrentAccount(game));
        assertEquals("", eventCodes());
    }

    @Test
    public void registerByPhoneWithTheIssuedCaptcha() throws Exception {
        initSdk();
        StartAccountActivity start = startScreenOf("doLogin");
        LoginActivity login = localLogin(start, "lib_evdavan_start_layout");
        click(login, "lib_register");
        RegisterActivity register = nextActivity(login, RegisterActivity.class);

        enter(register, "lib_account", "13800000001");
        tap(register, "lib_confirm");
        waitForScreenWith(register, "lib_verification_code");
        // "0" is a captcha the server did not issue, so it is refused with a toast.
        enter(register, "lib_verification_code", "0");
        tap(register, "lib_confirm");
        waitForToast();
        assertEquals("验证失败，请检查验证码！", ShadowToast.getTextOfLatestToast());

        // lastCaptcha gives the code the server issued to this phone number.
        enter(register, "lib_verification_code", server.lastCaptcha("13800000001"));
        tap(register, "lib_confirm");
        waitForScreenWith(register, "lib_name");
        enter(register, "lib_name", "phoneman");
        enter(register, "lib_password", "secret1");
        tap(register, "lib_confirm");
        // The register screen closes into the login screen, then the login screen into the start
        // screen.
        closeInto(register, login);
        closeInto(login, start);

        // The event codes of a completed registration and login. They are the same after the
        // email, reset and activation flows.
        assertEquals("4,1", eventCodes());
        assertEquals("13800000001", CorePlatform.getInstance().getCurrentAccount(game).getUserName());
        // The current account's id matches the server's record for the chosen nick.
        assertEquals(server.userByNick("phoneman").id, CorePlatform.getInstance().getCurrentAccount(game).getUserId());
    }

    @Test
    public void registerByEmailGoesStraightToTheUserInfo() throws Exception {
        initSdk();
        StartAccountActivity start = startScreenOf("doLogin");
        LoginActivity login = localLogin(start, "lib_evdavan_start_layout");
        click(login, "lib_register");
        RegisterActivity register = nextActivity(login, RegisterActivity.class);

        enter(register, "lib_account", "mailman@mail.example");
        tap(register, "lib_confirm");
        // Unlike the phone flow, no captcha step appears: the name and password step follows at
        // once.
        waitForScreenWith(register, "lib_name");
        enter(register, "lib_name", "mailman");
        enter(register, "lib_password", "secret1");
        tap(register, "lib_confirm");
        closeInto(register, login);
        closeInto(login, start);

        assertEquals("4,1", eventCodes());
        assertEquals("mailman", CorePlatform.getInstance().getCurrentAccount(game).getNick());
        assertEquals(1, loginStatus());
    }

    @Test
    public void quickStartLogsInATemporaryAccount() throws Exception {
        initSdk();
        StartAccountActivity start = startScreenOf("doLogin");
        // Quick start finishes the start screen without any form.
        click(start, "lib_quick_start_layout");
        waitUntil("the quick start", start::isFinishing);

        assertEquals("1", eventCodes());
        assertEquals(2, loginStatus());
        // The current token resolves on the server to a user whose name starts with "guest".
        assertTrue(server.userForToken(CorePlatform.getInstance().getCurrentAccount(game).getToken())
                .userName.startsWith("guest"));
    }

    @Test
    public void aForgottenPasswordIsResetByPhoneAndTheNewOneLogsIn() throws Exception {
        initSdk();
        // Registered with a phone number as the account name, so the reset flow can send it a
        // captcha.
        register("13800000002", "forgetful", "secret1");
        StartAccountActivity start = startScreenOf("doLogin");
        LoginActivity login = localLogin(start, "lib_evdavan_start_layout");
        click(login, "lib_forget_password");
        RegisterActivity forgot = nextActivity(login, RegisterActivity.class);

        enter(forgot, "lib_account", "13800000002");
        tap(forgot, "lib_confirm");
        waitForScreenWith(forgot, "lib_verification_code");
        enter(forgot, "lib_verification_code", server.lastCaptcha("13800000002"));
        tap(forgot, "lib_confirm");
        waitForScreenWith(forgot, "lib_new_pwd");
        enter(forgot, "lib_new_pwd", "newsecret");
        enter(forgot, "lib_check_pwd", "newsecret");
        tap(forgot, "lib_confirm");
        closeInto(forgot, login);
        closeInto(login, start);
        assertEquals("4,1", eventCodes());

        // Logs in again through doSwitchAccount with the new password. The events grow by "5,4,1".
        logInOnForm(startScreenOf("doSwitchAccount"), "lib_local_login", "13800000002", "newsecret");
        assertEquals("4,1,5,4,1", eventCodes());
        assertEquals("forgetful", CorePlatform.getInstance().getCurrentAccount(game).getNick());
    }

    @Test
    public void aSavedAccountIsPickedOnTheSelectScreenAndLogsInWithItsToken() throws Exception {
        initSdk();
        Account first = register("first@mail.example", "first1", "secret1");
        register("second@mail.example", "second1", "secret2");
        // The first pass has no events yet, so it uses doLogin and the start form; the second uses
        // doSwitchAccount and the local login form. Afterwards the second account is current.
        for (String[] user : new String[][] { { "first@mail.example", "secret1" }, { "second@mail.example", "secret2" } }) {
            StartAccountActivity screen = startScreenOf(eventCodes().isEmpty() ? "doLogin" : "doSwitchAccount");
            logInOnForm(screen, eventCodes().isEmpty() ? "lib_evdavan_start_layout" : "lib_local_login", user[0], user[1]);
        }

        StartAccountActivity select = startScreenOf("doSwitchAccount");
        // The select screen shows the most recently logged-in account.
        assertEquals("second1", text(select, "lib_name"));
        click(select, "lib_selected_account_layout");
        // The saved accounts appear in a popup list. The loop finds "first1" by nick rather than
        // by position, and throws if it is absent.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int row = 0;
        while (!"first1".equals(((Account) list.getAdapter().getItem(row)).getNick())) {
            row++;
        }
        // Taps that row, passing the row as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertEquals("first1", text(select, "lib_name"));
        // Logs in the picked account without entering its password.
        click(select, "lib_login_layout");
        waitUntil("the saved account's login", select::isFinishing);

        // The saved-account login adds "5,1", with no 4, unlike the form logins before it.
        assertEquals("4,1,5,4,1,5,1", eventCodes());
        assertEquals(first.getUserId(), CorePlatform.getInstance().getCurrentAccount(game).getUserId());
    }

    @Test
    public void anInactiveAccountIsActivatedWithACodeBeforeTheLogin() throws Exception {
        initSdk();
        // Registers a valid activation code for APP_ID. The account registered next is expected to
        // need it.
        server.addActivationCode(APP_ID, "GIFT-2024");
        register("newbie@mail.example", "newbie1", "secret1");
        StartAccountActivity start = startScreenOf("doLogin");
        LoginActivity login = localLogin(start, "lib_evdavan_start_layout");
        enter(login, "lib_account", "newbie@mail.example");
        enter(login, "lib_password", "secret1");
        tap(login, "lib_login_button");
        // The login starts the activation screen instead of finishing.
        waitUntil("the activation screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        GameActivateActivity activate = nextActivity(login, GameActivateActivity.class);

        // An unknown code gives the server's refusal toast and keeps the activation screen open.
        enter(activate, "lib_input_activation_num", "GIFT-0000");
        tap(activate, "lib_submit");
        waitForToast();
        assertEquals("激活码无效", ShadowToast.getTextOfLatestToast());
        assertFalse(activate.isFinishing());

        enter(activate, "lib_input_activation_num", "GIFT-2024");
        tap(activate, "lib_submit");
        closeInto(activate, login);
        closeInto(login, start);
        assertEquals("4,1", eventCodes());
        // Once activated, the current account reports itself active.
        assertTrue(CorePlatform.getInstance().getCurrentAccount(game).getActiveState());
    }

    @Test
    public void aThirdPartyLoginEndsAtItsCallbackUrlAndAnInactiveAccountOnlyAfterActivation() throws Exception {
        initSdk();
        server.addActivationCode(APP_ID, "GIFT-2024");
        Account account = register("weibo@mail.example", "weibo1", "secret1");
        StartAccountActivity start = startScreenOf("doLogin");

        // The first third-party page loads an http URL. Its callback with userId=0 is a failed
        // login, which gives a toast and closes with no event.
        LoginActivity failed = localLogin(start, "lib_sina_login");
        WebView page = (WebView) shown(failed, "lib_webview");
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http"));
        // Calling the page's WebViewClient directly acts as the page navigating to its callback
        // URL.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://user.sdk-vendor.example/m/home?userId=0");
        assertEquals(string(failed, "ThirdLoginFragment_4"), ShadowToast.getTextOfLatestToast());
        closeInto(failed, start);
        assertEquals("", eventCodes());

        LoginActivity login = localLogin(start, "lib_qq_login");
        page = (WebView) shown(login, "lib_webview");
        // The callback carries the account's id, token and isActive=false. A true return means the
        // client handled the URL itself. Activation comes next, with the login screen kept open
        // and no events reported until activation is done.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "http://user.sdk-vendor.example/m/home?userId=" + account.getUserId() + "&username=weibo%40mail.example"
                        + "&nickname=weibo1&token=" + account.getToken() + "&flag=1&isActive=false"));
        waitUntil("the activation screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        GameActivateActivity activate = nextActivity(login, GameActivateActivity.class);
        assertFalse(login.isFinishing());
        assertEquals("", eventCodes());

        enter(activate, "lib_input_activation_num", "GIFT-2024");
        tap(activate, "lib_submit");
        closeInto(activate, login);
        closeInto(login, start);
        assertEquals("4,1", eventCodes());
        assertEquals(account.getUserId(), CorePlatform.getInstance().getCurrentAccount(game).getUserId());
        assertEquals(1, loginStatus());
    }

    @Test
    public void aTaskWithoutAContextIsCancelledBeforeItsLoadingDialog() {
        // With a null context, each of the three task base classes is expected to cancel itself.
        // doInBackground only returns null here.
        BaseResultAsyncTask task = new BaseResultAsyncTask(null, "loading") {
            @Override
            protected BaseResult<?> doInBackground(Object... params) {
                return null;
            }
        };
        BaseForumResultAsyncTask forumTask = new BaseForumResultAsyncTask(null, "loading") {
            @Override
            protected ForumResult doInBackground(Object... params) {
                return null;
            }
        };
        com.evdavan.pay.ui.BaseResultAsyncTask payTask = new com.evdavan.pay.ui.BaseResultAsyncTask(null, "loading") {
            @Override
            protected com.evdavan.pay.bean.BaseResult<?> doInBackground(Object... params) {
                return null;
            }
        };
        task.execute();
        forumTask.execute();
        payTask.execute();
        // Runs the posted main-thread work before checking that all three tasks were cancelled.
        idle();
        assertTrue(task.isCancelled() && forumTask.isCancelled() && payTask.isCancelled());
    }
}
