/*
 * Tests the floating ball the extension shows over the game. Each check finds the ball's overlay
 * among the root views the window manager shadow has added and reads its layout params.
 * doStartFloatView takes an edge flag and a height as a fraction of the screen height. Touches are
 * sent to the ball as MotionEvents, so taps, which unfold the menu, and drags, which move the
 * ball, go through the ball's own touch handling. Menu items are found in whichever overlay holds
 * their id.
 */
package com.evdavan.sdk.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.adobe.fre.FREObject;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.ui.home.HomeTabActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** The floating menu from doStartFloatView, doStopFloatView and doResumeFloatView: its place, drag, fold and items. */
public class FloatMenuTest extends SdkTestCase {

    /**
     * The edge flags doStartFloatView is called with; assertBallAt checks LEFT at x 0 and RIGHT
     * against the right edge.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 0;

    private WindowManager windowManager() {
        // The application context's window manager, whose shadow lists the overlay views that were
        // added.
        return (WindowManager) game.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /** The overlay window holding the view of that id, or null. */
    private View window(String idName) {
        int id = game.getResources().getIdentifier(idName, "id", game.getPackageName());
        View found = null;
        // Each root is a separate overlay; the assertion catches one id held by two windows at
        // once, and null means no window holds it.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(windowManager())).getViews()) {
            if (root.findViewById(id) != null) {
                assertNull("two windows hold " + idName, found);
                found = root;
            }
        }
        return found;
    }

    private View ball() {
        return window("floatView");
    }

    private void startFloatView(int direction, double y) throws Exception {
        call("doStartFloatView", FREObject.newObject(direction), FREObject.newObject(y));
        idle();
    }

    private void assertBallAt(int direction, double y) {
        View ball = ball();
        assertNotNull("no float ball shown", ball);
        DisplayMetrics screen = new DisplayMetrics();
        windowManager().getDefaultDisplay().getMetrics(screen);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        // On the left edge x is 0; on the right it is the screen width less the ball's measured
        // width. For y 0.25 on a screen 800 pixels high, params.y must be 200.
        assertEquals(direction == LEFT ? 0 : screen.widthPixels - ball.getMeasuredWidth(), params.x);
        assertEquals((int) (y * screen.heightPixels), params.y);
    }

    /** A touch on the ball from (10, 10) to (x, y) on the screen, as a finger gives it: a tap when it does not move. */
    private void touchBall(int x, int y) {
        // ball() is the overlay's root; the events go to the floatView inside it.
        View ball = ball().findViewById(game.getResources().getIdentifier("floatView", "id", game.getPackageName()));
        long down = SystemClock.uptimeMillis();
        // The touch starts at (10, 10), and a MOVE is sent only when the end point differs, so
        // touchBall(10, 10) is a DOWN and an UP 60 ms apart with no movement.
        ball.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        if (x != 10 || y != 10) {
            ball.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        ball.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void tapBall() {
        touchBall(10, 10);
    }

    private void clickItem(String idName) {
        // The unfolded menu's items sit in their own overlay, so the window holding the item's id
        // is searched rather than the ball's.
        View spread = window(idName);
        assertNotNull("menu not unfolded: no " + idName, spread);
        spread.findViewById(game.getResources().getIdentifier(idName, "id", game.getPackageName())).performClick();
        idle();
    }

    @Test
    public void doStartFloatViewShowsTheBallAtTheAskedEdgeAndHeightOnlyOnceTheGameAsks() throws Exception {
        initSdk();
        // doResumeFloatView alone shows nothing while no ball has been started.
        call("doResumeFloatView");
        idle();
        assertNull("shown before doStartFloatView", ball());

        startFloatView(LEFT, 0.25);
        assertBallAt(LEFT, 0.25);
        // A second start moves the ball to the new edge and height.
        startFloatView(RIGHT, 0.5);
        assertBallAt(RIGHT, 0.5);
    }

    @Test
    public void doStopFloatViewRemovesTheBallAndDoResumeFloatViewBringsItBackAsDoesResumeAfterQuit() throws Exception {
        initSdk();
        startFloatView(LEFT, 0.3);

        call("doStopFloatView");
        assertNull(ball());
        call("doResumeFloatView");
        idle();
        assertBallAt(LEFT, 0.3);

        // A tap unfolds the menu; left_quit removes both the ball and the menu, yet
        // doResumeFloatView restores the ball where it was.
        tapBall();
        clickItem("left_quit");
        assertNull(ball());
        assertNull(window("left_quit"));
        call("doResumeFloatView");
        idle();
        assertBallAt(LEFT, 0.3);
    }

    @Test
    public void aDraggedBallSnapsToTheNearerEdgeEvenWhenDraggedStraightAndAResumeShowsItThere() throws Exception {
        initSdk();
        startFloatView(LEFT, 0.1);
        DisplayMetrics screen = new DisplayMetrics();
        windowManager().getDefaultDisplay().getMetrics(screen);
        int ballHeight = ball().getMeasuredHeight();

        // The drag ends past the middle, so the ball settles on the right edge. The kept height is
        // the finger's y less half the ball's height: on a screen 800 high with a 60-pixel ball,
        // that is (400 - 30) / 800.
        touchBall(screen.widthPixels * 3 / 4, screen.heightPixels / 2);
        // Advancing the looper clock 3 s runs whatever the ball posted with a delay after the
        // drag, before stop and resume read its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        call("doStopFloatView");
        call("doResumeFloatView");
        idle();
        assertBallAt(RIGHT, (double) (screen.heightPixels / 2 - ballHeight / 2) / screen.heightPixels);

        // Straight down, the finger's x never changes: still a drag, not a tap that unfolds the menu.
        touchBall(10, screen.heightPixels / 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(window("left_quit"));
        call("doStopFloatView");
        call("doResumeFloatView");
        idle();
        // The finger stayed at x 10, so the ball stays on the left, at a quarter of the height
        // less half the ball.
        assertBallAt(LEFT, (double) (screen.heightPixels / 4 - ballHeight / 2) / screen.heightPixels);
    }

    @Test
    public void aTapUnfoldsTheMenuAndItsItemsOpenTheAccountHomeAndTheForum() throws Exception {
        initSdk();
        startFloatView(RIGHT, 0.4);
        register("floater@mail.example", "nick20", "secret1");
        // Logging in opens and closes screens over the game, and the ball is still at its place
        // afterwards.
        logIn("floater@mail.example", "secret1");
        assertBallAt(RIGHT, 0.4);

        tapBall();
        clickItem("right_personage");
        // right_personage folds the menu and starts HomeTabActivity on the account fragment; while
        // that screen is up, the ball is not shown.
        assertNull("the menu stays unfolded", window("right_personage"));
        Intent home = shadowOf(game).peekNextStartedActivity();
        assertEquals("ACCOUNT_FRAGMENT", home.getStringExtra("EXTRA_FRAGMENT_TAG"));
        HomeTabActivity homeTab = nextActivity(game, HomeTabActivity.class);
        assertNull("the menu stays over the account home", ball());

        // Closing the home screen brings the ball back at its place; right_community then starts
        // the same activity on the community fragment.
        homeTab.finishSelf();
        idle();
        assertBallAt(RIGHT, 0.4);
        tapBall();
        clickItem("right_community");
        Intent forum = shadowOf(game).peekNextStartedActivity();
        assertEquals("COMMUNITY_FRAGMENT", forum.getStringExtra("EXTRA_FRAGMENT_TAG"));
        nextActivity(game, HomeTabActivity.class);
    }
}
