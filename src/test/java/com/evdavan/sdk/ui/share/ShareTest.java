/*
 * Tests the share calls a game makes on EvdavanPlatform, each of which opens ShareActivity on the
 * screen the call picks: a Sina or QQ weibo page, or a grid of share methods. Every test first
 * logs in an account bound to QQ and Sina. Results reach one listener that appends each code to
 * results, so the tests compare its string form, while the share requests the server recorded are
 * read back by path. WeChat is reached through WXAPIFactory's static record of sent requests and
 * its response code, which one test changes and then restores in a finally block.
 */
package com.evdavan.sdk.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.tencent.HandleWeixinActivity;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The game's share calls, through the share screens, to the server stand-in and WeChat's. */
public class ShareTest extends SdkTestCase {

    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time, which
     * the empty-share test relies on.
     */
    private final List<Integer> results = new ArrayList<Integer>();
    private final EvdavanPlatform.OnShareListener listener = new EvdavanPlatform.OnShareListener() {
        @Override
        public void onShareCallBack(int resultCode) {
            results.add(resultCode);
        }
    };

    /** Registers an account bound to QQ and Sina and logs it in as the login screen does. */
    private void logIn() throws Exception {
        initSdk();
        Account account = register("sharer@mail.example", "sharer", "secret1");
        // The bindings are made on the server before signing in, so the bind info fetched at login
        // already lists both QQ and Sina.
        server.bindThirdParty(account.getUserId(), 0, "qq-sharer");
        server.bindThirdParty(account.getUserId(), 2, "sina-sharer");
        signIn("sharer@mail.example", "secret1");
        // The account's bind info is set only after signIn returns, hence the wait.
        waitUntil("bind info", () -> CorePlatform.getInstance().getCurrentAccount(game).getBindInfo() != null);
    }

    private String picture() throws Exception {
        File file = new File(game.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a twelve-byte file; the checks on the recorded pic value compare against
            // "12", the same number.
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3, 4 });
        }
        return file.getPath();
    }

    private void publish(ShareActivity page) throws Exception {
        click(page, "lib_publish");
        // The page finishing is taken as the end of the share, and the server's records are read
        // only after that.
        waitUntil("the share to finish", () -> page.isFinishing());
    }

    @Test
    public void textAndPictureReachSinaAndQQWeiboAndTheListener() throws Exception {
        logIn();
        String picture = picture();

        EvdavanPlatform.getInstance().shareToSinaWeibo(game, "Sina words", picture, listener);
        ShareActivity sina = nextActivity(game, ShareActivity.class);
        // The Sina page takes its title from a string resource, and its text field starts with the
        // game's words.
        assertEquals(string(sina, "ShareToWeiboFragment_sina_weibo"), ((TextView) view(sina, "lib_title")).getText().toString());
        assertEquals("Sina words", ((TextView) view(sina, "lib_content")).getText().toString());
        publish(sina);

        EvdavanPlatform.getInstance().shareToQQWeibo(game, "QQ words", picture, listener);
        ShareActivity qq = nextActivity(game, ShareActivity.class);
        assertEquals(string(qq, "ShareToWeiboFragment_qq_weibo"), ((TextView) view(qq, "lib_title")).getText().toString());
        // The QQ text is retyped before publishing, and the server must receive the edited words,
        // not the ones the game passed.
        type(qq, "lib_content", "QQ words, edited");
        publish(qq);

        // Each path gets one share in this test, so the first record is the one made above.
        Map<String, String> toSina = server.shares("/addTForSina").get(0);
        assertEquals("Sina words", toSina.get("content"));
        assertEquals("12", toSina.get("pic"));
        Map<String, String> toQQ = server.shares("/addTForQQ").get(0);
        assertEquals("QQ words, edited", toQQ.get("content"));
        assertEquals("12", toQQ.get("pic"));
        // One 0 for each published share, in order: Sina, then QQ.
        assertEquals("[0, 0]", results.toString());
    }

    @Test
    public void thePickerListsItsMethodsAndSinaLeadsToItsScreen() throws Exception {
        logIn();
        EvdavanPlatform.getInstance().openPickerToShare(game, "Title", "http://game.example/", "Picker words", null, null, listener);
        ShareActivity picker = nextActivity(game, ShareActivity.class);
        GridView grid = view(picker, "picker_view");
        // The expected labels skip ShareMethodPickerFragment_3, so the grid holds six methods,
        // checked in position order.
        String[] labels = { "ShareMethodPickerFragment_1", "ShareMethodPickerFragment_2", "ShareMethodPickerFragment_4",
                "ShareMethodPickerFragment_5", "ShareMethodPickerFragment_6", "ShareMethodPickerFragment_7" };
        assertEquals(labels.length, grid.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(string(picker, labels[i]), rowText(rowView(grid, i), "picker_method_description"));
        }

        // Position 2 is the Sina row, as the content field and the /addTForSina record show; no
        // picture was passed, so no pic is recorded.
        grid.getAdapter().getView(2, null, grid).performClick();
        idle();
        assertEquals("Picker words", ((TextView) view(picker, "lib_content")).getText().toString());
        publish(picker);
        assertEquals("Picker words", server.shares("/addTForSina").get(0).get("content"));
        assertNull(server.shares("/addTForSina").get(0).get("pic"));
    }

    @Test
    public void aPictureSharedByEmailGoesToMailApps() throws Exception {
        logIn();
        EvdavanPlatform.getInstance().openPickerToShare(game, "Title", "http://game.example/", "Mail words", null, picture(), listener);
        ShareActivity picker = nextActivity(game, ShareActivity.class);
        GridView grid = view(picker, "picker_view");
        // Position 0 is mail: with a picture passed this time, the click starts a chooser whose
        // wrapped intent has the mail type.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void anEmptyShareTextIsRefusedOnThePickerAndOnThePage() throws Exception {
        logIn();
        EvdavanPlatform.getInstance().openPickerToShare(game, "Title", "http://game.example/", "", null, null, listener);
        ShareActivity picker = nextActivity(game, ShareActivity.class);
        GridView grid = view(picker, "picker_view");
        // With empty text, positions 2 and 3 each refuse with their own toast, read right after
        // the click.
        grid.getAdapter().getView(2, null, grid).performClick();
        assertEquals(string(picker, "ShareMethodPickerFragment_9"), ShadowToast.getTextOfLatestToast());
        grid.getAdapter().getView(3, null, grid).performClick();
        assertEquals(string(picker, "ShareMethodPickerFragment_8"), ShadowToast.getTextOfLatestToast());

        EvdavanPlatform.getInstance().shareToQQWeibo(game, "", null, listener);
        ShareActivity qq = nextActivity(game, ShareActivity.class);
        // The QQ page refuses as well: it does not finish, no request is recorded and the listener
        // is not called.
        click(qq, "lib_publish");
        assertEquals(string(qq, "ShareToWeiboFragment_2"), ShadowToast.getTextOfLatestToast());
        assertTrue(!qq.isFinishing() && server.shares("/addTForQQ").isEmpty() && results.isEmpty());
    }

    @Test
    public void aWeixinFriendShareIsSentAndItsAnswerReachesTheListener() throws Exception {
        logIn();
        EvdavanPlatform.getInstance().initWeixin(game, "wx-app-1");
        EvdavanPlatform.getInstance().openPickerToShare(game, "Title", "http://game.example/", "WeChat words", null, null, listener);
        ShareActivity picker = nextActivity(game, ShareActivity.class);
        GridView grid = view(picker, "picker_view");
        // Position 4 is the WeChat friend row, as the session scene on the sent request shows; the
        // picker finishes once the request is sent.
        grid.getAdapter().getView(4, null, grid).performClick();
        idle();
        assertTrue(picker.isFinishing());

        // The answer comes back as an activity started on the game, so the wait is for that start
        // rather than for results.
        waitUntil("WeChat's callback", () -> shadowOf(game).peekNextStartedActivity() != null);
        List<?> requests = WXAPIFactory.getSentRequests();
        // The last recorded request is the one this click sent.
        SendMessageToWX.Req sent = (SendMessageToWX.Req) requests.get(requests.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
        assertEquals("http://game.example/", ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
        assertEquals("Title", sent.message.title);
        assertEquals("WeChat words", sent.message.description);
        // Starting HandleWeixinActivity delivers the answer: the listener receives 0 and the
        // activity finishes.
        HandleWeixinActivity callback = nextActivity(game, HandleWeixinActivity.class);
        assertEquals("[0]", results.toString());
        assertTrue(callback.isFinishing());

        // The response code is static, so it is set for the cancel case and reset in finally, or
        // later tests would see a cancel too; a cancel reaches the listener as 1.
        WXAPIFactory.setResponseErrCode(BaseResp.ErrCode.ERR_USER_CANCEL);
        try {
            EvdavanPlatform.getInstance().shareToWeixinFriend(game, "http://game.example/", "Title", "Again", null);
            waitUntil("WeChat's callback", () -> shadowOf(game).peekNextStartedActivity() != null);
            assertTrue(nextActivity(game, HandleWeixinActivity.class).isFinishing());
            assertEquals("[0, 1]", results.toString());
        } finally {
            WXAPIFactory.setResponseErrCode(BaseResp.ErrCode.ERR_OK);
        }
    }
}
