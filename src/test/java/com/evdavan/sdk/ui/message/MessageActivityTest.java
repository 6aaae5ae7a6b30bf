/*
 * Tests messaging reached from the account home. openSessions starts the home and MessageActivity
 * through controllers kept in fields, so close can take them through pause, stop and destroy.
 * sendFirstMessage leaves "sender" logged in with one session to "receiver". sendToTenMore and
 * direct Downloader calls add server messages outside the UI. drag, spinsUntilTheAnswer and
 * spinning simulate pull gestures and check the pull header's spinner while background tasks are
 * held back.
 */
package com.evdavan.sdk.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.evdavan.sdk.LoginManager;
import com.evdavan.sdk.PreferencesManager;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.home.AccountHomeTestCase;
import com.evdavan.sdk.ui.home.HomeTabActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Messages, from the account home: sessions, conversations, drafts and failed sends. */
public class MessageActivityTest extends AccountHomeTestCase {

    /**
     * Set by openSessions. The logout test uses it to exit and destroy the home.
     */
    private ActivityController<HomeTabActivity> home;
    /**
     * Also set by openSessions. Every test reads its MessageActivity after sendFirstMessage.
     */
    private ActivityController<MessageActivity> messages;

    private static int rows(ListView list) {
        // Counts data rows only, leaving out headers and footers.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The account home of the logged-in account and its session list. */
    private ListView openSessions() throws Exception {
        call("doStartAccountHome");
        home = startedController(game, HomeTabActivity.class);
        // Waits only for the forum grade, unlike openHome, which also waits for the business
        // status.
        waitUntil("the forum login", () -> !text(home.get(), "lib_forum_grade").contains("--"));
        tap(home.get(), "lib_message_layout");
        // The messages screen is started from the home, whose controller stays available for the
        // logout.
        messages = startedController(home.get(), MessageActivity.class);
        return shown(messages.get(), "lib_session_listview");
    }

    /** "sender" writes "hello" to "receiver" from a new message; the session list then holds it. */
    private ListView sendFirstMessage() throws Exception {
        logIn("receiver@mail.example", "receiver", "secret1");
        // The receiver logs in first so the account exists; the sender logs in last and is the
        // current account.
        logIn("sender@mail.example", "sender", "secret1");
        ListView sessions = openSessions();
        tap(messages.get(), "lib_right_layout");
        enter(messages.get(), "send_to_user", "receiver");
        enter(messages.get(), "send_content", "hello");
        tap(messages.get(), "send_confirm");
        waitUntil("the new session", () -> rows(sessions) == 1);
        return sessions;
    }

    /** "sender" writes to ten more accounts, as another device would; the list shows them after a refresh. */
    private void sendToTenMore() {
        for (int i = 1; i <= 10; i++) {
            // Each new account receives a message from the current account, "sender", giving
            // eleven sessions in all with "receiver".
            int other = register("r" + i + "@mail.example", "r" + i, "secret1").getUserId();
            assertEquals(0, new Downloader(game).publishMessage(other, "hi " + i).getCode());
        }
    }

    /** A finger from one height to another over the list, lifted there unless cancelled. */
    private static void drag(ListView list, int fromY, int toY, int last) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long now = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        // The moves are sent only when the gesture ends in ACTION_UP. A cancelled gesture is just
        // down then cancel, both at toY.
        for (int i = 0; i < 2 && last == MotionEvent.ACTION_UP; i++) {
            list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, toY, 0));
        }
        list.onTouchEvent(MotionEvent.obtain(now, now, last, 10, toY, 0));
    }

    /** Pulls the list down from its top and lets it settle while the answer waits; whether it spun all along. */
    private static boolean spinsUntilTheAnswer(ListView list) {
        PausedExecutorService tasks = new PausedExecutorService();
        // Queues background tasks so the pull's answer waits. Idling 1 s below lets the list
        // settle with the answer still pending.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        drag(list, 100, 1100, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        boolean spinning = spinning(list);
        // Clears the override before runAll, so tasks started by the answer and later ones are not
        // held back.
        ShadowPausedAsyncTask.overrideExecutor(null);
        tasks.runAll();
        return spinning;
    }

    /** Whether the pull-down header shows its spinner. */
    private static boolean spinning(ListView list) {
        // Adapter position 0 is the pull header. It counts as spinning only when both the header
        // and its lib_refresh_bar are visible.
        View header = list.getAdapter().getView(0, null, list);
        return header.getVisibility() == View.VISIBLE && header.findViewById(list.getResources().getIdentifier(
                "lib_refresh_bar", "id", list.getContext().getPackageName())).getVisibility() == View.VISIBLE;
    }

    private void close(ActivityController<? extends Activity> controller) {
        // Takes the activity through the lifecycle in order, then runs whatever the teardown
        // posted.
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void aMessageSentToAnotherAccountShowsInBothSessionLists() throws Exception {
        ListView sessions = sendFirstMessage();
        View row = rowView(sessions, 0);
        assertEquals("receiver", rowText(row, "lib_message_author"));
        assertEquals("hello", rowText(row, "lib_message_content"));

        // The sender logs out from the account home and the receiver logs in.
        messages.get().onBackPressed();
        close(messages);
        tap(home.get(), "lib_acount_exit");
        assertTrue(home.get().isFinishing());
        close(home);
        // The receiver logs in straight through LoginManager, with no login screens.
        assertEquals(0, LoginManager.getInstance().login(game, "receiver@mail.example", "secret1").getCode());
        ListView received = openSessions();
        waitUntil("the received session", () -> rows(received) == 1);
        row = rowView(received, 0);
        assertEquals("sender", rowText(row, "lib_message_author"));
        assertEquals("hello", rowText(row, "lib_message_content"));
    }

    @Test
    public void draftsAreKeptAndRestored() throws Exception {
        ListView sessions = sendFirstMessage();
        MessageActivity screen = messages.get();
        tap(screen, "lib_right_layout");
        enter(screen, "send_to_user", "receiver");
        enter(screen, "send_content", "a new message");
        screen.onBackPressed();
        // Accepts the dialog that back raises over unsent text. Opening a new message then
        // restores the draft.
        confirmDialog(screen);
        tap(screen, "lib_right_layout");
        assertEquals("receiver", text(screen, "send_to_user"));
        assertEquals("a new message", text(screen, "send_content"));
        screen.onBackPressed();
        confirmDialog(screen);

        // A reply draft is kept per session. Back from a conversation needs no confirmation here.
        clickRow(sessions, 0);
        enter(screen, "lib_reply_edit", "a reply");
        screen.onBackPressed();
        clickRow(sessions, 0);
        assertEquals("a reply", text(screen, "lib_reply_edit"));
    }

    @Test
    public void aFailedSendIsKeptAndShownAsFailed() throws Exception {
        ListView sessions = sendFirstMessage();
        MessageActivity screen = messages.get();
        clickRow(sessions, 0);
        ListView chat = shown(screen, "lib_message_listview");
        waitUntil("the conversation", () -> rows(chat) == 1);

        // With the server stopped, the reply fails. The test expects it as a second row showing
        // its resend note.
        server.stop();
        enter(screen, "lib_reply_edit", "lost words");
        tap(screen, "lib_message_send");
        waitUntil("the failed send", () -> rows(chat) == 2
                && rowView(chat, 1).findViewById(screen.getResources().getIdentifier("lib_message_resend_note", "id",
                        screen.getPackageName())).getVisibility() == View.VISIBLE);

        screen.onBackPressed();
        clickRow(sessions, 0);
        ListView again = shown(screen, "lib_message_listview");
        waitUntil("the conversation again", () -> rows(again) == 2);
        View failed = rowView(again, 1);
        assertEquals("lost words", rowText(failed, "lib_message_content"));
        assertEquals(View.VISIBLE, failed.findViewById(screen.getResources().getIdentifier("lib_message_resend_note",
                "id", screen.getPackageName())).getVisibility());

        // A long press deletes it, and is no tap that sends it again.
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts from the first visible position, so this is the child for header count
        // + data row 1.
        View child = again.getChildAt(again.getHeaderViewsCount() + 1 - again.getFirstVisiblePosition());
        long now = SystemClock.uptimeMillis();
        // The vertical middle of that row, where both touch events land.
        int y = (child.getTop() + child.getBottom()) / 2;
        again.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Idles past the long-press timeout plus 500 ms, so the long press fires before the up
        // event, which carries the later time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
        again.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // No toast means the long press did not also act as a tap that resends.
        assertNull("no resend", toast());
        // Confirms the delete. Reopening then shows only the original message.
        confirmDialog(screen);
        screen.onBackPressed();
        clickRow(sessions, 0);
        ListView last = shown(screen, "lib_message_listview");
        waitUntil("the conversation once more", () -> rows(last) == 1);
    }

    @Test
    public void aNewMessageRefreshesTheSessionListFromItsFirstPage() throws Exception {
        ListView sessions = sendFirstMessage();
        sendToTenMore();
        MessageActivity screen = messages.get();
        tap(screen, "lib_right_layout");
        enter(screen, "send_to_user", "receiver");
        enter(screen, "send_content", "again");
        tap(screen, "send_confirm");
        // Eleven sessions exist, and the first page holds 10 of them.
        waitUntil("the first page", () -> rows(sessions) == 10);

        // The next page, pushed up from the end of the list.
        sessions.setSelection(sessions.getCount() - 2);
        idle();
        drag(sessions, 3000, 0, MotionEvent.ACTION_UP);
        waitUntil("the second page", () -> rows(sessions) == 11);

        tap(screen, "lib_right_layout");
        enter(screen, "send_to_user", "r1");
        enter(screen, "send_content", "once more");
        tap(screen, "send_confirm");
        // Writing to r1 puts its session on top, and the list reloads only the first page, so 10
        // rows remain.
        waitUntil("the first page again", () -> "once more".equals(rowText(rowView(sessions, 0), "lib_message_content")));
        assertEquals(10, rows(sessions));
    }

    @Test
    public void aPullKeepsItsSpinnerUntilTheAnswerEvenAfterACancelledGesture() throws Exception {
        ListView sessions = sendFirstMessage();
        sendToTenMore();
        // Ten more messages to "receiver": with "hello" that makes 11, so the conversation's first
        // page shows 10 and an older page adds the eleventh.
        for (int i = 0; i < 10; i++) {
            assertEquals(0, new Downloader(game).publishMessage(server.userByNick("receiver").id, "more " + i).getCode());
        }
        // A gesture a parent cancels, then a pull from the top.
        drag(sessions, 5000, 5000, MotionEvent.ACTION_CANCEL);
        assertTrue(spinsUntilTheAnswer(sessions));
        waitUntil("the refreshed list", () -> rows(sessions) == 10 && !spinning(sessions));

        clickRow(sessions, 0);
        ListView chat = shown(messages.get(), "lib_message_listview");
        waitUntil("the conversation", () -> rows(chat) == 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Scrolls to the top so the pull starts from the first row and loads older messages.
        while (chat.getFirstVisiblePosition() > 0) {
            chat.scrollListBy(-100);
        }
        assertTrue(spinsUntilTheAnswer(chat));
        waitUntil("the older messages", () -> rows(chat) == 11 && !spinning(chat));
    }

    @Test
    public void aSessionWithoutAnIdHasNoFailedSends() throws Exception {
        logIn("sender@mail.example", "sender", "secret1");
        // A new Session has no id, and its failed-message list is expected to be null rather than
        // empty.
        assertNull(PreferencesManager.getInstance().getMessageManager()
                .getFailMessageList(game, new Session()));
    }
}
