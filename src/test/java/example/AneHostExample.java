/*
 * Acts as the AIR host against the server: it starts the server, registers the app, routes HTTP
 * through it with the proxy properties, then builds a bare Activity, creates the extension's
 * context and calls initSDK before the chosen function. Afterwards it runs the main looper until a
 * screen starts or 3 s pass, opens that screen, and prints the latest toast, the context's status
 * events and, for login functions, what doLoginResult fills in. The server is stopped in finally
 * whatever fails.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.evdavan.sdk.ane.LibANEExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.PlatformServer;

/**
 * The AIR host's part and no more: a plain game Activity, the extension's context, initSDK and then
 * the function named by -Dfunction, against the server stand-in. Run it with
 * {@code mvn -B -q test -Dtest=AneHostExample -Dfunction=doLogin -DappId=1001 -DappKey=... -DchannelId=7 -Dorientation=0}
 * (-Dargs=a,b,... passes arguments, for example {@code -Dfunction=doStartFloatView -Dargs=0,120}).
 */
@RunWith(RobolectricTestRunner.class)
public class AneHostExample {

    @Test
    public void run() throws Exception {
        int appId = Integer.getInteger("appId", 1001);
        String appKey = System.getProperty("appKey", "example-app-key-0123456789abcdef");
        String function = System.getProperty("function", "doLogin");

        PlatformServer server = PlatformServer.start(0);
        server.registerApp(appId, appKey);
        // http.proxyHost and http.proxyPort are the standard JVM proxy properties, so the SDK's
        // HTTP requests go to the local server whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        try {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            LibANEExtension extension = new LibANEExtension();
            extension.initialize();
            FREContext context = extension.createContext("");
            // The Activity is set before initSDK, so every function called after it has one to
            // use.
            context.setActivity(game);

            // initSDK takes appId, appKey, channelId and orientation in that order; unset
            // properties give channelId 7 and orientation 0.
            context.getFunctions().get("initSDK").call(context, new FREObject[] { FREObject.newObject(appId),
                    FREObject.newObject(appKey), FREObject.newObject(Integer.getInteger("channelId", 7)),
                    FREObject.newObject(Integer.getInteger("orientation", 0)) });
            System.out.println("initSDK(" + appId + ", " + appKey + ", " + Integer.getInteger("channelId", 7) + ", "
                    + Integer.getInteger("orientation", 0) + ")");
            // With no -Dargs this passes one plain FREObject.
            context.getFunctions().get(function).call(context, args(System.getProperty("args", "")));
            System.out.println(function + "()");

            // The function's work ends on the main thread: run it until a screen opens or 3 s pass.
            Intent screen = null;
            for (long end = System.currentTimeMillis() + 3000; screen == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                screen = shadowOf(game).getNextStartedActivity();
                // The sleep gives background threads time to post their work before the next idle.
                Thread.sleep(20);
            }
            if (screen != null) {
                // The started intent is only recorded, so the screen is built from its class name
                // with that same intent in order to run it.
                Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class),
                        screen).setup();
                System.out.println("screen opened: " + screen.getComponent().getShortClassName() + " "
                        + screen.getStringExtra("EXTRA_FRAGMENT_TAG"));
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (String[] event : context.getStatusEvents()) {
                System.out.println("status event: code " + event[0] + ", level " + event[1]);
            }
            if (function.startsWith("doLogin")) {
                FREObject result = new FREObject();
                // doLoginResult fills the object passed in; nick and token are read as strings,
                // userId and loginStatus as ints, and any property that cannot be read prints as
                // not set.
                context.getFunctions().get("doLoginResult").call(context, new FREObject[] { result });
                for (String name : new String[] { "userId", "nick", "token", "loginStatus" }) {
                    try {
                        FREObject value = result.getProperty(name);
                        System.out.println("doLoginResult " + name + ": "
                                + (name.equals("nick") || name.equals("token") ? value.getAsString() : value.getAsInt()));
                    } catch (Exception e) {
                        System.out.println("doLoginResult " + name + ": not set");
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Each value as an int, a double or a String, as ActionScript would pass it; none: one plain Object. */
    private static FREObject[] args(String values) throws Exception {
        // Caught first because splitting an empty string would give one empty part.
        if (values.isEmpty()) {
            return new FREObject[] { new FREObject() };
        }
        // "0,120" gives the ints 0 and 120; parts are not trimmed, so " 120" stays a String.
        String[] parts = values.split(",");
        FREObject[] args = new FREObject[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // An optional minus and digits make an int, so "-120" gives -120; a value beyond the
            // int range makes Integer.parseInt throw.
            if (parts[i].matches("-?\\d+")) {
                args[i] = FREObject.newObject(Integer.parseInt(parts[i]));
            } else if (parts[i].matches("-?\\d*\\.\\d+")) {
                args[i] = FREObject.newObject(Double.parseDouble(parts[i]));
            } else {
                args[i] = FREObject.newObject(parts[i]);
            }
        }
        return args;
    }
}
