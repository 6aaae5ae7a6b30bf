package com.evdavan.sdk.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.evdavan.sdk.LoginManager;
import com.evdavan.sdk.ui.home.AccountHomeTestCase;
import com.evdavan.sdk.ui.home.HomeTabActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Job 12: messages, from the account home. */
public class MessageActivityTest extends AccountHomeTestCase {

    private ActivityController<HomeTabActivity> home;
    private ActivityController<MessageActivity> messages;

    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The account home of the logged-in account and its session list. */
    private ListView openSessions() throws Exception {
        call("doStartAccountHome");
        home = startedController(game, HomeTabActivity.class);
        waitUntil("the forum login", () -> !text(home.get(), "lib_forum_grade").contains("--"));
        tap(home.get(), "lib_message_layout");
        messages = startedController(home.get(), MessageActivity.class);
        return shown(messages.get(), "lib_session_listview");
    }

    /** "sender" writes "hello" to "receiver" from a new message; the session list then holds it. */
    private ListView sendFirstMessage() throws Exception {
        logIn("receiver@mail.example", "receiver", "secret1");
        logIn("sender@mail.example", "sender", "secret1");
        ListView sessions = openSessions();
        tap(messages.get(), "lib_right_layout");
        enter(messages.get(), "send_to_user", "receiver");
        enter(messages.get(), "send_content", "hello");
        tap(messages.get(), "send_confirm");
        waitUntil("the new session", () -> rows(sessions) == 1);
        return sessions;
    }

    private void close(ActivityController<? extends Activity> controller) {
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
        confirmDialog(screen);
        tap(screen, "lib_right_layout");
        assertEquals("receiver", text(screen, "send_to_user"));
        assertEquals("a new message", text(screen, "send_content"));
        screen.onBackPressed();
        confirmDialog(screen);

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
    }

    @Test
    public void aSessionWithoutAnIdHasNoFailedSends() throws Exception {
        logIn("sender@mail.example", "sender", "secret1");
        org.junit.Assert.assertNull(com.evdavan.sdk.PreferencesManager.getInstance().getMessageManager()
                .getFailMessageList(game, new com.evdavan.sdk.bean.Session()));
    }
}
