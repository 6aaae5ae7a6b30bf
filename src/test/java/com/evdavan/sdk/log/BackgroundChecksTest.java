/*
 * Tests the SDK's background work against the requests the server recorded. It covers the start
 * and login logs from initSDK and login, token checks through getValidAccount, the remind check
 * for a temporary account, and error logs from the uncaught-exception handler and from
 * uploadErrorLog. server.logs gives the parameters of each request to a path as a map, in arrival
 * order. Work on AsyncTask is awaited with finishTasks or waitUntil before those logs are read.
 */
package com.evdavan.sdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.evdavan.sdk.ui.login.TemporaryAccountTipsActivity;
import com.evdavan.sdk.util.LayoutUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/** Statistics and error logs, token validation and the temporary-account remind check. */
public class BackgroundChecksTest extends SdkTestCase {

    /** The quick start of the start screen: a temporary account. */
    private Account quickStart() throws Exception {
        StartAccountActivity start = startScreenOf("doLogin");
        // The quick-start entry logs a temporary account in with no form, and the start screen
        // finishing marks the end.
        click(start, "lib_quick_start_layout");
        waitUntil("the quick start", start::isFinishing);
        return EvdavanPlatform.getInstance().getCurrentAccount(game);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        // The action parameter of each /start request, in arrival order.
        for (Map<String, String> log : server.logs("/start")) {
            actions.add(log.get("action"));
        }
        return actions;
    }

    /** The game's getValidAccount; what its listener was handed (a one-element list, null inside when refused). */
    private List<Account> validAccount() throws Exception {
        final List<Account> answer = new ArrayList<Account>();
        // The listener may fire only after a background result reaches the main thread, so
        // waitUntil idles until it has; a refused token shows up as a null element, not an empty
        // list.
        EvdavanPlatform.getInstance().getValidAccount(game, new EvdavanPlatform.OnValidAccountListener() {
            @Override
            public void onValidAccount(Account account) {
                answer.add(account);
            }
        });
        waitUntil("the token check", () -> !answer.isEmpty());
        return answer;
    }

    /** Waits for the tasks queued on AsyncTask's serial executor so far, then runs their results. */
    private static void finishTasks() throws Exception {
        // AsyncTask.execute uses the serial executor, so this runnable runs only after every task
        // queued before it. The latch therefore waits for them all, and the idle afterwards runs
        // their results on the main looper.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle();
    }

    @Test
    public void initSdkAndLoginSendTheStartAndLoginLogs() throws Exception {
        initSdk();
        register("logged@mail.example", "nick19", "secret1");
        logIn("logged@mail.example", "secret1");
        // The login log can arrive after the screens close, so it is waited for.
        waitUntil("the login log", () -> actions().contains("login"));

        // start is the first /start action, with app_id and public carrying APP_ID and CHANNEL_ID;
        // /a gets exactly one request, also with the start action.
        assertEquals("start", actions().get(0));
        assertEquals(Integer.toString(APP_ID), server.logs("/start").get(0).get("app_id"));
        assertEquals(Integer.toString(CHANNEL_ID), server.logs("/start").get(0).get("public"));
        assertEquals(1, server.logs("/a").size());
        assertEquals(Integer.toString(APP_ID), server.logs("/a").get(0).get("appid"));
        assertEquals("start", server.logs("/a").get(0).get("action"));
    }

    @Test
    public void tokenValidationPassesTheSavedAccountAndMarksAnUnknownTokenErrored() throws Exception {
        initSdk();
        register("valid@mail.example", "nick18", "secret1");
        Account account = logIn("valid@mail.example", "secret1");

        // A live token passes back the same user and token.
        Account valid = validAccount().get(0);
        assertNotNull(valid);
        assertEquals(account.getUserId(), valid.getUserId());
        assertEquals(account.getToken(), valid.getToken());

        server.revokeToken(account.getToken());
        // After the server revokes the token, the listener gets null and the token the database
        // holds for that user is emptied.
        assertNull(validAccount().get(0));
        assertEquals("", DatabaseManager.getInstance(game).getToken(account.getUserId()));
    }

    @Test
    public void theRemindCheckOpensTheTemporaryAccountTipsOnlyWhenTheServerSaysToRemind() throws Exception {
        initSdk();
        Account guest = quickStart();
        // A quick-start account has platform -1.
        assertEquals(-1, guest.getPlatform());

        // The check shows a welcome dialog holding the guest's nick, with window y of 20 dp in
        // pixels, and starts TemporaryAccountTipsActivity, which must contain
        // lib_complete_account.
        EvdavanPlatform.getInstance().checkGuestAccount(game);
        waitUntil("the tips", () -> shadowOf(game).peekNextStartedActivity() != null);
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(LayoutUtil.GetPixelByDIP(game, 20), welcome.getWindow().getAttributes().y);
        assertEquals(guest.getNick(), ((TextView) welcome.findViewById(
                game.getResources().getIdentifier("lib_welcome", "id", game.getPackageName()))).getText().toString());
        view(nextActivity(game, TemporaryAccountTipsActivity.class), "lib_complete_account");

        // The stand-in reminds a temporary account once.
        EvdavanPlatform.getInstance().checkGuestAccount(game);
        // No screen can be waited for on the second check, so finishTasks waits for its task and
        // runs its result, and only then is nothing found started.
        finishTasks();
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    @Test
    public void anUncaughtExceptionSendsAnErrorLogAndGoesOnToThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // The recording handler is installed before initSDK, so it is the one the SDK's handler
        // later hands on to; the finally block puts the JVM's original handler back for other
        // tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            initSdk();
            IllegalStateException crash = new IllegalStateException("boom in the game");
            // The handler is called directly on this thread, so the assertions right after rely on
            // the log being sent and the chain followed before the call returns.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("game-loop"), crash);

            assertEquals(1, server.logs("/error").size());
            Map<String, String> log = server.logs("/error").get(0);
            assertEquals(Integer.toString(APP_ID), log.get("app_id"));
            // The info parameter is MIME base64 of gzip-compressed UTF-8 text, which must contain
            // the thread's name and the exception's message.
            byte[] gzipped = Base64.getMimeDecoder().decode(log.get("info"));
            String info = new String(new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(info, info.contains("game-loop") && info.contains("boom in the game"));
            assertEquals(1, handedOn.size());
            assertSame(crash, handedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void anEmptyErrorLogIsSentWithoutInfo() throws Exception {
        initSdk();
        // An empty message still sends exactly one /error request.
        PlatformLog.getInstance().uploadErrorLog(game, "");
        finishTasks();
        assertEquals(1, server.logs("/error").size());
        // The client leaves empty parameters out of a request.
        assertNull(server.logs("/error").get(0).get("info"));
    }
}
