/*
 * Robolectric tests that drive the payment flow the way the host does. Host functions such as
 * initSDK, doPay and doStartAccountHome are run through call(), and the screen each one starts is
 * brought up with an ActivityController. Taps, page callbacks and bridge calls are then simulated
 * through the WebView's shadow. Pages are fetched over HTTP, as the WebView would fetch them, so
 * assertions can read their HTML, and signatures are recomputed with MD5. Each test ends by
 * comparing the status event codes sent so far, which accumulate in order. The account and home
 * fields carry the signed-in account and the account home screen between helpers.
 */
package com.evdavan.pay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.fre.FREObject;
import com.evdavan.pay.EvdavanPayManager;
import com.evdavan.pay.alipayplugin.MobileSecurePayer;
import com.evdavan.pay.ui.view.ResizeLayout;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.home.HomeTabActivity;
import com.velvovio.paymentmainactivity_sms.PaymentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** doPay from the AIR host's call through the pay screens to the status event, against the stand-in. */
public class PayActivityTest extends SdkTestCase {

    private Account account;
    private Activity home;

    @Test
    public void doPayLoadsTheSignedOrderPageAndLeavingItUnpaidSendsZero() throws Exception {
        loginAndPay("A-100", 600);
        ActivityController<PayActivity> pay = openPayActivity(game);
        // The URL most recently handed to loadUrl on the pay page's WebView.
        String url = shadowOf(webView(pay.get())).getLastLoadedUrl();

        Uri uri = Uri.parse(url);
        // Only the part before '?' is compared here, so the order of parameters does not matter.
        assertEquals("http://user.example/m/charge/v2", url.substring(0, url.indexOf('?')));
        assertEquals(Integer.toString(account.getUserId()), uri.getQueryParameter("userId"));
        assertEquals(Integer.toString(APP_ID), uri.getQueryParameter("appId"));
        assertEquals(account.getToken(), uri.getQueryParameter("token"));
        assertEquals(Integer.toString(CHANNEL_ID), uri.getQueryParameter("channelId"));
        // Signed: values sorted by key (channelId is added after the sign), then the app key.
        Map<String, String> signed = new TreeMap<>();
        // channelId and sign are left out; the TreeMap orders the keys appId, orderId, token,
        // userId, so the digest input is those values joined in that order, followed by APP_KEY.
        for (String key : new String[] { "userId", "appId", "token", "orderId" }) {
            signed.put(key, uri.getQueryParameter(key));
        }
        assertEquals(md5(String.join("", signed.values()) + APP_KEY), uri.getQueryParameter("sign"));
        String page = fetch(url);
        // Price 600 passed to doPay must show as 6.00, next to the order number and the product
        // name "Gems".
        assertTrue(page, page.contains("A-100") && page.contains("Gems") && page.contains("6.00"));
        assertTrue(page, page.contains("<section class=\"notice\">"));

        // The player types on the page: the keyboard opens and closes; the title row with "返回游戏" is back.
        View root = view(pay.get(), "top_layout_id");
        // Climbs from the title row to the enclosing ResizeLayout, the view whose height change is
        // used to play the keyboard.
        while (!(root instanceof ResizeLayout)) {
            root = (View) root.getParent();
        }
        int width = root.getWidth();
        int height = root.getHeight();
        // Halving the height plays the keyboard opening and restoring it plays the keyboard
        // closing; afterwards the title row must be VISIBLE again.
        root.layout(0, 0, width, height / 2);
        idle();
        root.layout(0, 0, width, height);
        idle();
        assertEquals(View.VISIBLE, view(pay.get(), "top_layout_id").getVisibility());

        // The page asks to confirm and the player closes the prompt with the back key: the page hears "cancel".
        WebView webView = webView(pay.get());
        // A JsResult with no receiver is enough, because the test only reads through its shadow
        // whether it was cancelled.
        JsResult answer = new JsResult(null);
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, url, "确认支付？", answer);
        // cancel() takes the back-key way rather than a button, so the page must get a cancel
        // answer, not a confirm.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(shadowOf(answer).wasCancelled());
        leave(pay);
        // The only event so far is 0, sent for leaving the page unpaid; the first recorded status
        // event carries "LibDoPay" at index 1.
        assertEquals("0", eventCodes());
        assertEquals("LibDoPay", ane.getStatusEvents().get(0)[1]);
    }

    @Test
    public void aPaidStateFromThePageBridgeSendsTwo() throws Exception {
        loginAndPay("B-200", 600);
        ActivityController<PayActivity> pay = openPayActivity(game);
        WebView webView = webView(pay.get());
        String url = shadowOf(webView).getLastLoadedUrl();
        // From now on the server reports B-200 as paid, so the page fetched below shows the paid
        // section.
        server.markOrderPaid("B-200");

        // What the page's first section says, handed over as the script injected after each load does.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // onPageFinished must inject a javascript: URL that calls back into
        // window.pay.readEvdavanPayState.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.pay.readEvdavanPayState("));
        // Hands over the class of the page's first section, as served now that the order is paid.
        bridge(webView, "readEvdavanPayState", sectionClass(fetch(url)));
        leave(pay);
        assertEquals("2", eventCodes());

        // A page of another site, reached by a link, whose first section reads the same is no paid state.
        doPay("B-201", 600);
        pay = openPayActivity(game);
        webView = webView(pay.get());
        String other = "http://news.example/notice";
        // After onPageStarted for a URL of another host, the same bridge text must not count as
        // paid, so B-201 ends with 0.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, other, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, other);
        bridge(webView, "readEvdavanPayState", "notice success");
        leave(pay);
        // Codes accumulate in send order: 2 from B-200, then 0 from B-201.
        assertEquals("2,0", eventCodes());
    }

    @Test
    public void thePageReturnUrlEndsThePageWithItsCode() throws Exception {
        loginAndPay("C-300", 600);
        ActivityController<PayActivity> pay = openPayActivity(game);
        // Unpaid, the return link ends the page with code 3; close alone suffices because the page
        // finished itself.
        followReturnLink(pay);
        close(pay);
        assertEquals("3", eventCodes());

        doPay("C-301", 600);
        pay = openPayActivity(game);
        // Marking the order paid before following the same link makes the page end with 2 instead
        // of 3.
        server.markOrderPaid("C-301");
        followReturnLink(pay);
        close(pay);
        assertEquals("3,2", eventCodes());
    }

    @Test
    public void theAlipayPluginAnswersUnpaidUnlessTheTestSetsItPaid() throws Exception {
        // Registers the package built by alipayClient with the shadow package manager before any
        // pay screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipayClient());
        loginAndPay("D-400", 600);
        ActivityController<PayActivity> pay = openPayActivity(game);
        payWithPlugin(webView(pay.get()));
        assertEquals("用户中途取消支付", ShadowToast.getTextOfLatestToast());
        leave(pay);
        assertEquals("0", eventCodes());

        doPay("D-401", 600);
        pay = openPayActivity(game);
        // The paid answer is switched on just for this call and reset in finally, so later tests
        // still get the unpaid answer even if the call throws.
        MobileSecurePayer.setAnswerPaid(true);
        try {
            payWithPlugin(webView(pay.get()));
        } finally {
            MobileSecurePayer.setAnswerPaid(false);
        }
        assertEquals("付款成功", ShadowToast.getTextOfLatestToast());
        close(pay);
        // The unpaid plug-in answer needed leave and gave 0; the paid one finished the screen by
        // itself, so close alone is used and the code is 2.
        assertEquals("0,2", eventCodes());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsEndsInTheTokenInvalidPath() throws Exception {
        initSdk();
        login();
        // With the token revoked before doPay, the order request fails at once: the invalid-token
        // toast is shown, no screen opens, and event 1 is sent.
        server.revokeToken(account.getToken());
        doPay("E-500", 600);
        assertEquals(string(game, "BaseResultAsyncTask_invalid_token"), ShadowToast.getTextOfLatestToast());
        assertNull(CorePlatform.getInstance().getCurrentAccount(game));
        assertEquals("1", eventCodes());

        // Revoked while the page is open: the page tells the client through its bridge.
        login();
        // Clears started activities still queued, so openPayActivity takes the screen started by
        // the next doPay.
        shadowOf(game).clearNextStartedActivities();
        doPay("E-501", 600);
        ActivityController<PayActivity> pay = openPayActivity(game);
        WebView webView = webView(pay.get());
        server.revokeToken(account.getToken());
        // After the revocation, the page served for that URL contains the bridge call, which the
        // next line invokes as the page would.
        assertTrue(fetch(shadowOf(webView).getLastLoadedUrl()).contains("window.pay.callbackOnTokenInvalid()"));
        bridge(webView, "callbackOnTokenInvalid", null);
        assertNull(CorePlatform.getInstance().getCurrentAccount(game));
        close(pay);
        // The order-time failure sent 1; the failure reported through the open page clears the
        // account, and closing the page then sends 0.
        assertEquals("1,0", eventCodes());
    }

    @Test
    public void topUpLoadsTheSignedTopUpPageAndSendsNoPayEvent() throws Exception {
        initSdk();
        login();
        // Top-up is started from the account home, so the pay screen is taken from home, not from
        // game.
        click(accountHome(), "lib_business_rechage");
        ActivityController<PayActivity> pay = openPayActivity(home);
        String url = shadowOf(webView(pay.get())).getLastLoadedUrl();

        Uri uri = Uri.parse(url);
        assertEquals("http://user.example/m/charge/evdavan/v1", url.substring(0, url.indexOf('?')));
        assertEquals("2", uri.getQueryParameter("callType"));
        Map<String, String> signed = new TreeMap<>();
        // Here every parameter except sign is signed, channelId included, unlike the order page
        // where channelId is left out.
        for (String key : uri.getQueryParameterNames()) {
            signed.put(key, uri.getQueryParameter(key));
        }
        assertEquals(Integer.toString(CHANNEL_ID), signed.get("channelId"));
        String sign = signed.remove("sign");
        assertEquals(md5(String.join("", signed.values()) + APP_KEY), sign);
        assertTrue(fetch(url).contains("账户余额"));

        leave(pay);
        // Top-up sends no status event at all; the pay manager's isEvdavanMoneyUpdate must be true
        // afterwards.
        assertEquals("", eventCodes());
        assertTrue(EvdavanPayManager.getInstance().isEvdavanMoneyUpdate());
    }

    @Test
    public void aPaidOrderShowsInThePayRecordsAndPagesAreFetchedOrPicked() throws Exception {
        initSdk();
        login();
        // Eleven orders give two pages of ten, newest first: R-11 heads page 1 and R-01 alone
        // makes page 2; prices are 100*i, so R-01 shows 1.00.
        for (int i = 1; i <= 11; i++) {
            doPay(String.format("R-%02d", i), 100 * i);
            // Each doPay leaves its pay screen queued; clearing keeps the queue empty for the
            // records screen that is awaited next.
            shadowOf(game).clearNextStartedActivities();
        }
        server.markOrderPaid("R-01");
        click(accountHome(), "lib_business_detail");
        waitUntil("the records", () -> shadowOf(home).peekNextStartedActivity() != null);
        ActivityController<PayActivity> recordsScreen = openPayActivity(home);
        PayActivity records = recordsScreen.get();
        TextView pageView = view(records, "select_page_view");
        assertEquals("1/2", pageView.getText().toString());
        ListView list = view(records, "payrecord");
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("订单编号：R-11", row(records, 0, "order_num"));

        // A page fetch that gets no answer leaves paging usable.
        System.setProperty("http.proxyPort", "1");
        // The proxy port was just set to 1, so this page request gets no answer and the error
        // toast appears.
        nextPage(records);
        assertEquals("发生错误，请检查网络，或重新启动游戏！", ShadowToast.getTextOfLatestToast());
        // Restoring the server's port lets the next tap succeed and reach page 2, which shows that
        // paging still works after the failure.
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        click(records, "next_page_layout");
        waitUntil("page 2", () -> "2/2".equals(pageView.getText().toString()));
        assertEquals("订单编号：R-01", row(records, 0, "order_num"));
        assertEquals("交易已完成", row(records, 0, "pay_status"));
        assertTrue(row(records, 0, "order_price").contains("1.00"));

        click(records, "select_page_layout");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(id(records, "page_num"))).setText("3");
        // Page 3 lies outside 1..2 and is refused with a toast; page 1 is then accepted and
        // reloads the first page.
        dialog.findViewById(id(records, "confirm")).performClick();
        assertEquals("请输入正确的页数！", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(id(records, "page_num"))).setText("1");
        dialog.findViewById(id(records, "confirm")).performClick();
        assertEquals("1/2", pageView.getText().toString());
        assertEquals("订单编号：R-11", row(records, 0, "order_num"));

        // The system keeps the screen's state in a parcel when the game goes to the background.
        Bundle state = new Bundle();
        // Writing the saved state into a Parcel throws if any saved value cannot be parcelled,
        // which is what these steps check.
        recordsScreen.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();
    }

    @Test
    public void theRecordsScreenWithNoRecordsHeldRefusesEveryPage() throws Exception {
        initSdk();
        login();
        // Opened straight from game without fetching records, the screen holds no pages, so it
        // shows 0/0 and refuses even page 1.
        game.startActivity(PayActivity.getIntent(game, PayActivity.TAG_PAY_RECORD_FRAGMENT));
        PayActivity records = openPayActivity(game).get();
        assertEquals("0/0", ((TextView) view(records, "select_page_view")).getText().toString());
        click(records, "select_page_layout");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(id(records, "page_num"))).setText("1");
        dialog.findViewById(id(records, "confirm")).performClick();
        assertEquals("请输入正确的页数！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void operatorSmsPayAnswersUnpaid() throws Exception {
        // This test calls initSDK itself instead of initSdk(), passing its own third and fourth
        // arguments.
        call("initSDK", FREObject.newObject(APP_ID), FREObject.newObject(APP_KEY), FREObject.newObject(110),
                FREObject.newObject(0));
        idle();
        login();
        // Above 3000 the operator's channel pays on the web page.
        doPay("F-600", 3001);
        // The price 3001 must lead to PayActivity, not to UnicomPayActivity.
        assertEquals(PayActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // Without the game's operator parameters there is nothing to pay with.
        doPay("F-601", 600);
        // With no operator parameters set, UnicomPayActivity shows the parameter error toast and
        // finishes, sending 3.
        ActivityController<UnicomPayActivity> unicom = startedController(game, UnicomPayActivity.class);
        assertEquals("联通支付参数传递错误！", ShadowToast.getTextOfLatestToast());
        close(unicom);
        assertEquals("3", eventCodes());

        // Once the parameters are set, the next order reaches PaymentActivity with the price
        // passed as "money".
        EvdavanPlatform.getInstance().initUnicomPayParams("9001", "operator-keys", "company-7", "Game");
        doPay("F-602", 600);
        unicom = startedController(game, UnicomPayActivity.class);
        PaymentActivity operator = nextActivity(unicom.get(), PaymentActivity.class);
        assertEquals("600", operator.getIntent().getCharSequenceExtra("money").toString());
        // Passes the operator screen's result back to UnicomPayActivity; the unpaid answer shows a
        // toast and sends 3 again.
        deliverResult(operator, unicom.get());
        assertEquals("未支付", ShadowToast.getTextOfLatestToast());
        close(unicom);
        assertEquals("3,3", eventCodes());

        doPay("F-603", 600);
        unicom = startedController(game, UnicomPayActivity.class);
        // The paid answer is on only while nextActivity creates the operator screen; the result
        // delivered afterwards sends 2.
        PaymentActivity.setAnswerPaid(true);
        try {
            operator = nextActivity(unicom.get(), PaymentActivity.class);
        } finally {
            PaymentActivity.setAnswerPaid(false);
        }
        deliverResult(operator, unicom.get());
        close(unicom);
        assertEquals("3,3,2", eventCodes());
    }

    @Test
    public void aRecreatedPayPageStaysOneOpenPage() throws Exception {
        loginAndPay("G-700", 600);
        ActivityController<PayActivity> pay = openPayActivity(game);
        // The system recreates the screen (a display setting changed): the page is still open, one page, no event.
        pay.recreate();
        idle();
        // After recreate(), content_layout must hold exactly one child and no event may have been
        // sent; leaving afterwards still sends 0.
        assertEquals(1, ((ViewGroup) view(pay.get(), "content_layout")).getChildCount());
        assertEquals("", eventCodes());
        leave(pay);
        assertEquals("0", eventCodes());
    }

    // ---- helpers

    private void login() throws Exception {
        // Not the asserting register(): a second login in one test registers again, and the stand-in refuses that.
        new Downloader(game).register("payer@mail.example", "payer", "secret1");
        // The signed-in account is kept so tests can read its user id and token and revoke that
        // token.
        account = signIn("payer@mail.example", "secret1");
    }

    /** The account home, where the player starts top-up and the pay records. */
    private Activity accountHome() {
        // Runs the host call that starts the account home, creates that screen, and keeps it in
        // home for openPayActivity(home).
        call("doStartAccountHome");
        home = nextActivity(game, HomeTabActivity.class);
        return home;
    }

    /** The text of a view in a record row, as the list shows it. */
    private static String row(Activity records, int position, String idName) {
        // position counts within the rows the list currently shows, so 0 is the first row of the
        // current page.
        return rowText(rowView(view(records, "payrecord"), position), idName);
    }

    /** Taps the next page control and waits for what it shows. */
    private static void nextPage(Activity records) throws Exception {
        // The wait ends only when a new toast appears, so this helper suits page fetches that
        // answer with a toast, as the failing one does.
        int toasts = ShadowToast.shownToastCount();
        click(records, "next_page_layout");
        waitUntil("the next page's answer", () -> ShadowToast.shownToastCount() > toasts);
    }

    private static int id(Activity activity, String name) {
        // Looks up a view id by name in the activity's package; an unknown name gives 0.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void loginAndPay(String orderNo, int price) throws Exception {
        initSdk();
        login();
        doPay(orderNo, price);
    }

    /** The host's doPay call; waits until the order task has opened its next screen or sent its event. */
    private void doPay(String orderNo, int price) throws Exception {
        // Counting events first lets the wait tell a new event from those already sent in the same
        // test.
        int events = ane.getStatusEvents().size();
        call("doPay", FREObject.newObject(orderNo), FREObject.newObject(price), FREObject.newObject("Gems"),
                FREObject.newObject(3), FREObject.newObject("role=7&zone=east"));
        // The order task ends either by starting a screen or, as with a revoked token, by sending
        // an event; waiting on both covers each case.
        waitUntil("the order", () -> shadowOf(game).peekNextStartedActivity() != null
                || ane.getStatusEvents().size() > events);
    }

    private static ActivityController<PayActivity> openPayActivity(Activity from) {
        return startedController(from, PayActivity.class);
    }

    /** The user taps "返回游戏" and confirms, if asked, then the system closes the finished screen. */
    private static void leave(ActivityController<PayActivity> pay) {
        // getLatestAlertDialog keeps returning the last dialog ever shown, so the dialog from
        // before the tap is kept to tell a new confirm prompt from an old one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(pay.get(), "goback");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != before && confirm.isShowing()) {
            // Confirms with the positive button when goback asked first; otherwise the tap alone
            // must have finished the screen.
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        close(pay);
    }

    /** The system's part once an activity has finished itself. */
    private static void close(ActivityController<?> controller) {
        // Fails unless the activity finished itself, so every caller proves that the flow closed
        // the screen.
        assertTrue("still open: " + controller.get(), controller.get().isFinishing());
        // Runs the rest of the lifecycle, so code in onPause, onStop or onDestroy has run before
        // the event codes are read.
        controller.pause().stop().destroy();
        idle();
    }

    private static WebView webView(Activity activity) {
        return view(activity, "lib_pay_webview");
    }

    /** The user taps the page's "返回游戏" link; the WebView hands the URL it is sent to to its client. */
    private static void followReturnLink(ActivityController<PayActivity> pay) throws Exception {
        WebView webView = webView(pay.get());
        String page = fetch(shadowOf(webView).getLastLoadedUrl());
        Matcher link = Pattern.compile("href=\"([^\"]*)\">返回游戏").matcher(page);
        assertTrue(page, link.find());
        // The href is HTML-escaped; undoing &amp; is all that its query string needs.
        String url = link.group(1).replace("&amp;", "&");
        String answer = fetch(url);
        // A redirect answer supplies its target after the 10-character "Location: " prefix;
        // otherwise the link's own URL is the target.
        String target = answer.startsWith("Location: ") ? answer.substring(10) : url;
        // true means PayActivity takes over the URL instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, target));
        idle();
    }

    /** The page's plug-in link: window.pay.callAlipayPlugin(orderInfo), with the order the page holds. */
    private static void payWithPlugin(WebView webView) throws Exception {
        String page = fetch(shadowOf(webView).getLastLoadedUrl());
        Matcher orderInfo = Pattern.compile("var orderInfo = \"([^\"]*)\"").matcher(page);
        assertTrue(page, orderInfo.find() && page.contains("window.pay.callAlipayPlugin(orderInfo)"));
        bridge(webView, "callAlipayPlugin", unescapeJs(orderInfo.group(1)));
    }

    private static String sectionClass(String page) {
        // Only the first section counts; its class is what the paid-state bridge receives.
        Matcher section = Pattern.compile("<section class=\"([^\"]*)\"").matcher(page);
        assertTrue(page, section.find());
        return section.group(1);
    }

    private static PackageInfo alipayClient() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.alipay.android.app";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        return info;
    }

    private static String unescapeJs(String text) {
        Matcher escape = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(text);
        StringBuilder out = new StringBuilder();
        while (escape.find()) {
            escape.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
        }
        escape.appendTail(out);
        return out.toString();
    }

    /** Calls a method of the object the page reaches as window.pay. */
    private static void bridge(WebView webView, String method, String arg) throws Exception {
        // The object PayActivity registered under "pay", the name the page uses as window.pay.
        Object pay = shadowOf(webView).getJavascriptInterface("pay");
        // getDeclaredMethod searches only the bridge's own class, and setAccessible permits
        // non-public methods; a null arg selects the no-argument overload.
        Method m = arg == null ? pay.getClass().getDeclaredMethod(method)
                : pay.getClass().getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        if (arg == null) {
            m.invoke(pay);
        } else {
            m.invoke(pay, arg);
        }
        idle();
    }

    /** What the WebView would show: the page at that URL, fetched through the proxy as the WebView would. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so followReturnLink can see where the page would send the
        // WebView.
        connection.setInstanceFollowRedirects(false);
        // Any 3xx status is reported as "Location: ..." in place of a body.
        if (connection.getResponseCode() / 100 == 3) {
            return "Location: " + connection.getHeaderField("Location");
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // Decoding as UTF-8 keeps the Chinese labels intact for the contains checks.
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte, the same form as the sign parameter; a negative
            // byte prints as its unsigned value, e.g. -1 gives ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
