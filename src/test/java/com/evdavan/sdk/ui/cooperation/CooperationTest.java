/*
 * Covers the web page activity that opens after a login on the GUANG_XI_CHANNEL_ID channel, and
 * the page opened by chargeTrafficPacket. The channel tests initialise the SDK through
 * call("initSDK", ...) with that channel id. They route AsyncTasks through the shared paused
 * executor, so the page opens only when logInAgain runs those tasks and idles the main looper.
 * Each test then acts on the page or its dialogs and logs in again, to check whether the page
 * comes back. The get helper fetches the page's URLs directly over HTTP, standing in for the web
 * view's navigation.
 */
package com.evdavan.sdk.ui.cooperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.adobe.fre.FREObject;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.LoginManager;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.common.Constant;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Guangxi unicom gift page after a login on that channel, and the traffic packet charge page. */
public class CooperationTest extends SdkTestCase {

    /**
     * Holds the SDK's AsyncTasks until tasks.runAll(), so a login's background work runs only when
     * logInAgain asks for it.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();

    /** Registers an account on the Guangxi channel and logs it in as the login screen finishes a login. */
    private void logInOnGuangxiChannel() throws Exception {
        // The executor is set before initSDK, so that tasks started during initialisation also
        // wait in it.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        call("initSDK", FREObject.newObject(APP_ID), FREObject.newObject(APP_KEY),
                FREObject.newObject(Constant.GUANG_XI_CHANNEL_ID), FREObject.newObject(0));
        idle();
        register("gx@mail.example", "gx", "secret1");
        logInAgain();
    }

    private void logInAgain() {
        // The address and password match what logInOnGuangxiChannel registers, so logInAgain only
        // works after it has run once.
        assertEquals(0, LoginManager.getInstance().login(game, "gx@mail.example", "secret1").getCode());
        CorePlatform.getInstance().getBindInfo(game);
        // Finishing the login queues the work that opens the page; it runs only after runAll and
        // idle.
        EvdavanPlatform.getInstance().finishLogin(game, 1);
        tasks.runAll();
        idle();
    }

    /** What the page's WebView would do: fetch a URL and report where it is sent on. */
    private static String get(String url, boolean follow) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // When follow is false the redirect is not followed, so its Location header can be read.
        connection.setInstanceFollowRedirects(follow);
        try (InputStream in = connection.getInputStream()) {
            // When following, the page body is returned; otherwise only the redirect target, which
            // may be null.
            return follow ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : connection.getHeaderField("Location");
        }
    }

    @Test
    public void aGuangxiLoginOpensTheGiftPageAndTakingTheGiftClosesIt() throws Exception {
        logInOnGuangxiChannel();
        CooperationActivity page = nextActivity(game, CooperationActivity.class);
        WebView web = view(page, "lib_webview");
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("/ltGift?userId="));

        // The first href in the gift page is the link to take the gift.
        Matcher take = Pattern.compile("href=\"([^\"]+)\"").matcher(get(url, true));
        assertTrue(take.find());
        // The link's &amp; is unescaped, and the redirect it answers with is kept as the URL the
        // page would load next.
        String home = get(take.group(1).replace("&amp;", "&"), false);
        // The web view client must take over that URL, show the expected success toast and close
        // the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, home));
        assertEquals("礼包领取成功", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());

        logInAgain();
        // With the gift taken, a new login starts no activity.
        assertNull("the gift is taken: no page", shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void leavingTheGiftPageWithDoNotRemindStopsItsAlerts() throws Exception {
        logInOnGuangxiChannel();
        CooperationActivity page = nextActivity(game, CooperationActivity.class);
        page.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back alone only asks, through a dialog, and keeps the page open.
        assertTrue(dialog.isShowing() && !page.isFinishing());
        click(dialog, "checkBox");
        // The do-not-remind check box is ticked before confirming, and confirming closes the page.
        click(dialog, "positiveButton");
        assertTrue(page.isFinishing());

        logInAgain();
        assertNull("no alert after do-not-remind", shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aScriptConfirmClosedWithTheBackKeyIsAnsweredAsCancel() throws Exception {
        logInOnGuangxiChannel();
        CooperationActivity page = nextActivity(game, CooperationActivity.class);
        WebView web = view(page, "lib_webview");
        JsResult result = Shadow.newInstanceOf(JsResult.class);
        // The chrome client must take over the confirm by returning true.
        assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, "http://page.example/", "Leave?", result));
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        // Closing the dialog with back must cancel the script's result rather than confirm it.
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void chargeTrafficPacketOpensTheChargePageAndItsCloseButtonLeaves() throws Exception {
        initSdk();
        EvdavanPlatform.getInstance().chargeTrafficPacket(game);
        CooperationActivity page = nextActivity(game, CooperationActivity.class);
        // The charge page loads this fixed URL with target 05.
        assertEquals("http://m.traffic-partner.example/m/jump2.html?target=05",
                shadowOf((WebView) view(page, "lib_webview")).getLastLoadedUrl());
        click(page, "lib_top_delete_layout");
        assertTrue(page.isFinishing());
    }

    private static void click(Dialog dialog, String idName) {
        // The id name is resolved in the dialog context's package, so the SDK's own dialog layouts
        // are found.
        dialog.findViewById(dialog.getContext().getResources().getIdentifier(idName, "id",
                dialog.getContext().getPackageName())).performClick();
        // Idling lets the click's posted work, such as closing the page, finish before the test
        // checks it.
        idle();
    }
}
