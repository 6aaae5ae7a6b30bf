/*
 * Base class for Robolectric tests that drive the SDK the way its AIR host does. Each test resets
 * the SDK's static singletons, starts a PlatformServer and routes HTTP to it through the JVM proxy
 * properties, then builds a plain Activity as the game and binds a LibANEContext to it. Subclasses
 * call extension functions by name through call, and they step through the screens those functions
 * open with nextActivity, deliverResult and view helpers that look views up by resource name.
 * Robolectric runs the main looper only when told to. So every helper that triggers work follows
 * it with idle or waitUntil, which drain the looper and sleep briefly so background threads can
 * post their results.
 */
package com.evdavan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.adobe.fre.FREObject;
import com.evdavan.sdk.ane.LibANEContext;
import com.evdavan.sdk.ane.LibANEExtension;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.ui.home.HomeTabActivity;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import server.PlatformServer;

/**
 * Runs a job as the AIR host runs it: a plain game Activity, the extension's context, and the
 * server stand-in on 127.0.0.1 reached through the JVM proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * startHost registers APP_ID and APP_KEY on the server, and initSdk passes the same pair to
     * initSDK, so the app the SDK announces is one the server knows; initSdk also passes
     * CHANNEL_ID as the channel.
     */
    protected static final int APP_ID = 1001;
    protected static final String APP_KEY = "test-app-key-0123456789abcdef";
    protected static final int CHANNEL_ID = 7;

    /** Singletons that keep per-run state; each test starts from fresh ones. */
    private static final String[] SINGLETONS = { "com.evdavan.sdk.EvdavanPlatform", "com.evdavan.sdk.CorePlatform",
            "com.evdavan.sdk.LoginManager", "com.evdavan.sdk.AccountManager", "com.evdavan.sdk.PreferencesManager",
            "com.evdavan.sdk.log.PlatformLog", "com.evdavan.sdk.ui.ActivityClearer", "com.evdavan.pay.ActivityClearer",
            "com.evdavan.pay.EvdavanPayManager",
            "com.evdavan.sdk.util.NetworkUtil", "com.evdavan.sdk.net.ImageLoader", "com.evdavan.sdk.cache.HeadImageCache",
            "com.evdavan.sdk.floatwindow.FloatServiceManager", "com.evdavan.sdk.db.DatabaseManager" };

    /**
     * startHost creates all three fresh for each test, and ane is bound to game, so screens the
     * functions open are started from game, which is where startScreenOf and nextActivity look for
     * them.
     */
    protected PlatformServer server;
    protected Activity game;
    protected LibANEContext ane;

    @Before
    public void startHost() throws Exception {
        // The reset runs before anything touches the SDK, so no singleton built by an earlier test
        // carries into this one.
        resetStaticState();
        // The proxy port below is read back from getPort rather than taken from the argument given
        // here.
        server = PlatformServer.start(0);
        server.registerApp(APP_ID, APP_KEY);
        // HttpURLConnection honours http.proxyHost and http.proxyPort, so plain HTTP requests to
        // any host reach the local server and the SDK's own URLs need no change; stopHost clears
        // both properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        // setup takes the activity through create, start and resume, as a launched game activity
        // would be.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        LibANEExtension extension = new LibANEExtension();
        // initialize comes before createContext, as for a loaded extension; the empty string is
        // the context type handed to createContext.
        extension.initialize();
        ane = (LibANEContext) extension.createContext("");
        ane.setActivity(game);
    }

    @After
    public void stopHost() {
        // The proxy properties are cleared after the server stops, so later code in the same JVM
        // sends nothing to a closed port.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Calls an ActionScript-visible function by name. */
    protected FREObject call(String name, FREObject... args) {
        // getFunctions().get returns null for a name the context does not register, so a misspelt
        // function fails here with a NullPointerException rather than an assertion.
        return ane.getFunctions().get(name).call(ane, args);
    }

    protected void initSdk() throws Exception {
        // The fourth argument is 0 here; LoginFunctionsTest reads the same argument back as the
        // screen orientation.
        call("initSDK", FREObject.newObject(APP_ID), FREObject.newObject(APP_KEY), FREObject.newObject(CHANNEL_ID),
                FREObject.newObject(0));
        // Lets the work initSDK queued on the main looper or on background threads finish before
        // the test goes on.
        idle();
    }

    /** What doLoginResult fills in: the account and its login status. */
    protected FREObject loginResult() {
        // doLoginResult writes into the object it is given instead of returning one, so a fresh
        // FREObject is passed in and then read with getProperty.
        FREObject result = new FREObject();
        call("doLoginResult", result);
        return result;
    }

    /** The codes of the status events dispatched so far, joined with commas. */
    protected String eventCodes() {
        StringBuilder codes = new StringBuilder();
        // The first element of each event array is its code; events with codes 4 then 1 give
        // "4,1", and no events give an empty result.
        for (String[] event : ane.getStatusEvents()) {
            codes.append(codes.length() == 0 ? "" : ",").append(event[0]);
        }
        return codes.toString();
    }

    /** Registers an account on the stand-in. */
    protected Account register(String name, String nick, String password) {
        // Goes straight through Downloader to the server with no SDK screen, so the account exists
        // before a test opens any login UI; a null from getLoginAccount fails the test.
        Account account = JsonHelper.getLoginAccount(new Downloader(game).register(name, nick, password));
        assertNotNull("register " + name, account);
        return account;
    }

    /** Calls a login function (doLogin, doSwitchAccount) and returns the start or select screen it opens. */
    protected StartAccountActivity startScreenOf(String function) throws Exception {
        call(function);
        // Starting the screen may wait on queued work, so the looper is idled until an intent is
        // there; peek leaves the intent in place for nextActivity to take.
        waitUntil("a login screen", () -> shadowOf(game).peekNextStartedActivity() != null);
        return nextActivity(game, StartAccountActivity.class);
    }

    /** Taps that entry of the start or select screen and returns the login screen it opens. */
    protected static LoginActivity localLogin(StartAccountActivity start, String entry) {
        click(start, entry);
        // The tap starts LoginActivity from start, not from the game, so the intent is taken from
        // start.
        return nextActivity(start, LoginActivity.class);
    }

    /** Logs in on the local login form opened from that entry of the start or select screen, which closes. */
    protected static void logInOnForm(StartAccountActivity start, String entry, String name, String password)
            throws Exception {
        LoginActivity login = localLogin(start, entry);
        type(login, "lib_account", name);
        type(login, "lib_password", password);
        click(login, "lib_login_button");
        // The form finishes itself after a successful login; if it never does, this fails with a
        // timeout after 10 s rather than hanging.
        waitUntil("the login", login::isFinishing);
        // Robolectric does not route activity results on its own, so the form's result is handed
        // to start; the callers then find start finishing.
        deliverResult(login, start);
    }

    /** Logs a registered account in from doLogin's start screen through the local login form. */
    protected Account logIn(String name, String password) throws Exception {
        logInOnForm(startScreenOf("doLogin"), "lib_evdavan_start_layout", name, password);
        // Read from CorePlatform after the screens close, so this is the account the SDK now
        // holds, not one built from the form's input.
        return CorePlatform.getInstance().getCurrentAccount(game);
    }

    /** Logs a registered account in the way LocalLoginFragment does it, bind info included. */
    protected Account signIn(String name, String password) {
        // Goes through LoginManager with no screen; a result code other than 0 fails the test.
        assertEquals(0, LoginManager.getInstance().login(game, name, password).getCode());
        // Bind info is requested separately, and idle lets its answer arrive before the account is
        // read.
        CorePlatform.getInstance().getBindInfo(game);
        idle();
        return CorePlatform.getInstance().getCurrentAccount(game);
    }

    /** doStartAccountForum, and the forum once its sections came back. */
    protected HomeTabActivity openForum() throws Exception {
        call("doStartAccountForum");
        HomeTabActivity home = nextActivity(game, HomeTabActivity.class);
        // The theme name is waited for until it is non-empty, which marks the forum's sections as
        // loaded.
        waitUntil("sections", () -> ((TextView) view(home, "lib_theme_name")).getText().length() > 0);
        return home;
    }

    /** Runs what the main looper has queued, letting background tasks finish in between. */
    protected static void idle() {
        // Five rounds of idle and a 20 ms sleep give background threads about 100 ms to post
        // results. The final idle runs whatever they posted during the last sleep. Anything slower
        // needs waitUntil.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms up to 10 s. The condition is checked after each idle, so it sees
        // results just posted to the main thread. On timeout the test fails and names what it
        // waited for.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Builds and shows the activity that {@code from} started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T nextActivity(Activity from, Class<T> type) {
        return startedController(from, type).get();
    }

    /** As nextActivity, keeping the controller to pause, resume or destroy the activity. */
    protected static <T extends Activity> ActivityController<T> startedController(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each start can be
        // built only once; a second call for the same start fails the assertNotNull below.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, intent);
        // Comparing class names catches a flow that opened a different screen from the one the
        // test expects.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        // Building from the started intent keeps its extras, such as EXTRA_FRAGMENT_TAG, and setup
        // takes the new activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Hands the result {@code from} finished with back to {@code to}, as the system would. */
    protected static void deliverResult(Activity from, Activity to) {
        // receiveResult matches the result to the intent that started from and calls to's
        // onActivityResult with from's result code and data.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(Activity activity, String idName) {
        // Ids are looked up by resource name at run time, so no generated id constants are needed;
        // an unknown name finds no view and the assertion fails.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        // findViewById returns a match whether or not it is visible; shown is the variant that
        // skips hidden views.
        View view = activity.getWindow().getDecorView().findViewById(id);
        assertNotNull("no view " + idName + " in " + activity, view);
        return (T) view;
    }

    protected static void type(Activity activity, String idName, String text) {
        TextView field = view(activity, idName);
        field.setText(text);
    }

    protected static void click(Activity activity, String idName) {
        // The idle afterwards runs what the click posted, such as a screen start or a request's
        // result.
        view(activity, idName).performClick();
        idle();
    }

    protected static String text(Activity activity, String idName) {
        // Reads the visible view of that id, so text from a hidden fragment underneath is never
        // returned.
        return ((TextView) shown(activity, idName)).getText().toString();
    }

    /** The view of that id the user sees: hidden fragments below the current one keep theirs. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T shown(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        // Searching from the decor view lets find skip whole hidden subtrees, such as a fragment
        // kept beneath the current one.
        View found = find(activity.getWindow().getDecorView(), id);
        assertNotNull("no shown view " + idName + " in " + activity, found);
        return (T) found;
    }

    protected static boolean isShown(Activity activity, String idName) {
        return find(activity.getWindow().getDecorView(),
                activity.getResources().getIdentifier(idName, "id", activity.getPackageName())) != null;
    }

    /**
     * Depth-first search that drops any subtree whose root is not VISIBLE and checks children last
     * to first, so the topmost of stacked views with the same id wins; it returns null when no
     * visible view has the id.
     */
    private static View find(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Later children are drawn above earlier ones, hence the reverse order.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Like type, but on the visible view of that id.
     */
    protected static void enter(Activity activity, String idName, String text) {
        ((TextView) shown(activity, idName)).setText(text);
    }

    protected static void tap(Activity activity, String idName) {
        // Like click, but on the visible view of that id; a hidden view of the same id is never
        // clicked.
        shown(activity, idName).performClick();
        idle();
    }

    /** Taps the confirm button of the alert dialog shown last. */
    protected static void confirmDialog(Activity activity) {
        // ShadowDialog records the dialog shown last; its positive button is looked up by the name
        // positiveButton among the app's own ids.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.findViewById(activity.getResources().getIdentifier("positiveButton", "id", activity.getPackageName()))
                .performClick();
        idle();
    }

    /** Opens the pop-up menu behind the view and taps its entry. */
    protected static void menu(Activity activity, String idName, int position) {
        click(activity, idName);
        // The popup menu opened by the click is recorded on the application's shadow, and its
        // content view is taken to be a ListView.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        // The row view is built from the adapter for performItemClick, with position passed as
        // both the position and the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The view a list shows for a data row. */
    protected static View rowView(AdapterView<?> list, int row) {
        // A ListView's header views take the first adapter positions, so data rows come after
        // them; with two headers, data row 1 is position 3.
        int position = row + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
        // getView with a null convertView builds a new row view from the adapter, not the one on
        // screen.
        return list.getAdapter().getView(position, null, (ViewGroup) list);
    }

    /** The text of a view inside a row. */
    protected static String rowText(View row, String idName) {
        // The row's own resources and context resolve the id; a missing id makes findViewById
        // return null and the cast call throws a NullPointerException.
        int id = row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static String string(Activity activity, String name) {
        // Resolves a string resource by name, so a test can compare shown text with the app's own
        // string.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than dropped, so callers on this thread can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** What a new process starts from: fresh SDK singletons; preferences, database and files stay. */
    protected static void resetStaticState() throws Exception {
        // A static field whose declared type is the class itself is taken as its instance holder;
        // other statics, such as constants, are left alone.
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != type) {
                    continue;
                }
                field.setAccessible(true);
                if (!Modifier.isFinal(field.getModifiers())) {
                    // A non-final holder is emptied, so the class holds no instance from an
                    // earlier test.
                    field.set(null, null);
                    continue;
                }
                // A final singleton keeps its object: its fields go back to a fresh instance's.
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object fresh = constructor.newInstance();
                // setAccessible lets set write final instance fields too. Static members are
                // skipped, so class-wide values other than the holder keep theirs.
                for (Field member : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(member.getModifiers())) {
                        member.setAccessible(true);
                        member.set(field.get(null), member.get(fresh));
                    }
                }
            }
        }
        // Statics outside the singleton list are reset by name. OpenHelperManager's helper,
        // instanceCount and wasClosed are ORMLite's shared helper state, and resetting them keeps
        // a helper from an earlier test from being reused.
        setStatic("com.evdavan.sdk.FileManager", "sFileDir", "");
        setStatic("com.evdavan.sdk.db.DatabaseConfigUtil", "DATABASE_PATH", null);
        setStatic("com.evdavan.sdk.tencent.Weixin", "APP_ID", null);
        setStatic("com.j256.ormlite.android.apptools.OpenHelperManager", "helper", null);
        setStatic("com.j256.ormlite.android.apptools.OpenHelperManager", "instanceCount", 0);
        setStatic("com.j256.ormlite.android.apptools.OpenHelperManager", "wasClosed", false);
    }

    private static void setStatic(String className, String fieldName, Object value) throws Exception {
        // getDeclaredField sees only fields declared on that class itself; a field that is not
        // there makes the reset throw, failing every test at setup.
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
