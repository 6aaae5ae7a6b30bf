/*
 * Drives the settings screens end to end under Robolectric: each test logs an account in through
 * the base class, taps views found by resource name to reach SettingActivity or BindActivity, then
 * checks both what the screen shows and what the server recorded. The helpers build on one
 * another: openSettings taps the home's account row and starts settings, requestCaptcha fills an
 * address and waits for the server to issue a code, and bind submits that code. Replies arrive
 * from background work, so results are polled with waitUntil. Where a child screen must report
 * back, the parent controller is paused and then resumed so it goes through onResume again before
 * its text is read.
 */
package com.evdavan.sdk.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.LoginManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.ui.home.AccountHomeTestCase;
import com.evdavan.sdk.ui.home.HomeTabActivity;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.util.avatar.CropImage;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The settings screens reached from the account home: nickname, password, phone, e-mail, third platforms, promotion code, avatar. */
public class SettingFragmentTest extends AccountHomeTestCase {

    /**
     * Returns the controller rather than the activity, so tests that send the user on to a child
     * screen can pause and resume settings themselves; tests that need only the screen call get().
     */
    private ActivityController<SettingActivity> openSettings(HomeTabActivity home) {
        tap(home, "lib_set_account");
        return startedController(home, SettingActivity.class);
    }

    /** Asks for a captcha for a phone or e-mail from the open bind screen. */
    private void requestCaptcha(Activity bind, String address) throws Exception {
        enter(bind, "lib_bind_account", address);
        tap(bind, "lib_confirm");
        // Both conditions must hold before returning: the server has recorded a code for this
        // address and the code field is visible, so the caller can read the code and type it at
        // once.
        waitUntil("a captcha for " + address, () -> server.lastCaptcha(address) != null
                && isShown(bind, "lib_verification_code"));
    }

    /** Binds a phone or e-mail from the open bind screen with the captcha the stand-in issued. */
    private void bind(Activity bind, String address) throws Exception {
        requestCaptcha(bind, address);
        // The code is read from the server's record for this same address, so no test needs to
        // know a captcha's value.
        enter(bind, "lib_verification_code", server.lastCaptcha(address));
        tap(bind, "lib_confirm");
    }

    @Test
    public void nicknameChangesOnTheServerAndAnEmptyOneIsRefused() throws Exception {
        Account me = logIn("nick@mail.example", "oldnick", "secret1");
        HomeTabActivity home = openHome();
        SettingActivity settings = openSettings(home).get();
        tap(settings, "lib_rl_name");

        // A nickname of two spaces is refused like an empty one, and the server record still holds
        // oldnick, so blank input is judged after trimming.
        enter(settings, "lib_nick", "  ");
        tap(settings, "lib_confirm");
        assertEquals("昵称不能为空！", toast());
        assertEquals("oldnick", server.userById(me.getUserId()).nick);

        enter(settings, "lib_nick", "newnick");
        tap(settings, "lib_confirm");
        // The settings row changes only once the server has answered, hence the wait; the home's
        // username is checked as well, because the new name must also reach the screen underneath.
        waitUntil("the settings screen", () -> "newnick".equals(text(settings, "lib_nickname")));
        assertEquals("newnick", server.userById(me.getUserId()).nick);
        assertEquals("newnick", text(home, "lib_account_username"));
    }

    @Test
    public void passwordChangesAndTheNewOneLogsIn() throws Exception {
        logIn("pwd@mail.example", "pwdnick", "secret1");
        SettingActivity settings = openSettings(openHome()).get();
        tap(settings, "lib_rl_modifypwd");
        enter(settings, "lib_oldpwd", "secret1");
        enter(settings, "lib_newpwd", "secret2");
        // The old password is right but the two new entries differ (secret2 and secret3); the
        // mismatch toast is read without waiting, so this refusal comes before any request.
        enter(settings, "lib_checknewpwd", "secret3");
        tap(settings, "lib_confirm");
        assertEquals(string(settings, "ModifyPasswordFragment_5"), toast());

        // Only the confirmation field is retyped; the old and new password fields keep what was
        // entered above.
        enter(settings, "lib_checknewpwd", "secret2");
        tap(settings, "lib_confirm");
        waitUntil("the password changed", () -> string(settings, "ModifyPasswordFragment_7").equals(toast()));
        // Logging in through LoginManager proves the server now holds the new password: code 0 is
        // success, so secret1 must now fail and secret2 must pass.
        assertNotEquals(0, LoginManager.getInstance().login(game, "pwd@mail.example", "secret1").getCode());
        assertEquals(0, LoginManager.getInstance().login(game, "pwd@mail.example", "secret2").getCode());
    }

    @Test
    public void aFirstPasswordSetAfterBindingAPhoneShowsAsSetInSettings() throws Exception {
        // A quick-start account completed through Sina has no password.
        initSdk();
        assertEquals(1, (short) LoginManager.getInstance().startAccountToLogin(game));
        // The account is read right after the quick start so that its user id can be bound to Sina
        // on the server below.
        Account me = CorePlatform.getInstance().getCurrentAccount(game);
        call("doStartAccountHome");
        HomeTabActivity home = nextActivity(game, HomeTabActivity.class);
        tap(home, "lib_perfect_by_sina");
        LoginActivity sina = nextActivity(home, LoginActivity.class);
        // Type 2 is the Sina binding, as 0 is QQ's in the third-platform test; it is set on the
        // server before the page's callback arrives, so the reloaded home sees a bound account.
        server.bindThirdParty(me.getUserId(), 2, "weibo");
        WebView page = view(sina, "lib_webview");
        // Handing the callback URL straight to the WebView client makes the login activity act as
        // if the page had redirected, with error=0 and the nickname the home later shows.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "http://user.sdk-vendor.example/m/home?error=0&msg=ok&nickname=weibonick");
        // The login activity's result goes back to the home, which then reloads the name it shows.
        deliverResult(sina, home);
        waitUntil("the person home", () -> "weibonick".equals(text(home, "lib_account_username")));

        ActivityController<SettingActivity> settings = openSettings(home);
        // An account without a password has its change-password row hidden.
        assertEquals(View.GONE, view(settings.get(), "lib_rl_modifypwd").getVisibility());
        tap(settings.get(), "lib_rl_phonenum");
        // Settings is paused while BindActivity is in front and resumed once it has finished; the
        // label check below depends on that resume.
        settings.pause();
        BindActivity bind = nextActivity(settings.get(), BindActivity.class);
        bind(bind, "13800138000");
        // Binding a phone to an account that has no password leads to a password form on the same
        // screen before the confirmation appears.
        waitUntil("the first password screen", () -> isShown(bind, "lib_password"));
        enter(bind, "lib_password", "secret9");
        tap(bind, "lib_confirm");
        waitUntil("the bind confirmation", () -> isShown(bind, "bind_remind_info"));
        tap(bind, "lib_change_bind");
        assertTrue(bind.isFinishing());
        settings.resume();
        idle();

        // Once a password exists, the row is shown again, its label becomes the modify text, and
        // tapping it opens the old-password form.
        assertEquals(string(bind, "SettingFragment_modify_pwd"), text(settings.get(), "lib_set_or_modify_pwd"));
        tap(settings.get(), "lib_rl_modifypwd");
        shown(settings.get(), "lib_oldpwd");
        assertEquals(0, LoginManager.getInstance().login(game, "13800138000", "secret9").getCode());
    }

    @Test
    public void aBoundPhoneIsReplacedAfterTheOldNumberIsVerified() throws Exception {
        logIn("phone@mail.example", "phonenick", "secret1");
        ActivityController<SettingActivity> settings = openSettings(openHome());
        tap(settings.get(), "lib_rl_phonenum");
        BindActivity bind = nextActivity(settings.get(), BindActivity.class);
        bind(bind, "13800138001");
        waitUntil("the bind confirmation", () -> isShown(bind, "bind_remind_info"));
        // Settings was never paused in this test, so the new number must already show without a
        // resume.
        tap(bind, "lib_change_bind");
        assertEquals("13800138001", text(settings.get(), "lib_phonenum"));

        tap(settings.get(), "lib_rl_phonenum");
        BindActivity change = nextActivity(settings.get(), BindActivity.class);
        // On an already bound phone, change-bind first sends a captcha to the old number, and only
        // after that code is confirmed does the new-number field appear.
        tap(change, "lib_change_bind");
        waitUntil("the old number's captcha", () -> isShown(change, "lib_verification_code"));
        enter(change, "lib_verification_code", server.lastCaptcha("13800138001"));
        tap(change, "lib_confirm");
        waitUntil("the new number screen", () -> isShown(change, "lib_bind_account"));
        bind(change, "13800138002");
        waitUntil("the bind confirmation", () -> isShown(change, "bind_remind_info"));

        assertEquals("13800138002", text(settings.get(), "lib_phonenum"));
        // The password is untouched by the change: secret1 logs in with the new number and no
        // longer with the old one.
        assertEquals(0, LoginManager.getInstance().login(game, "13800138002", "secret1").getCode());
        assertNotEquals(0, LoginManager.getInstance().login(game, "13800138001", "secret1").getCode());
    }

    @Test
    public void anEmailIsBoundWithItsCaptcha() throws Exception {
        // The account is registered with a phone number, so its e-mail row starts empty.
        logIn("13800138003", "mailnick", "secret1");
        ActivityController<SettingActivity> settings = openSettings(openHome());
        tap(settings.get(), "lib_rl_email");
        BindActivity bind = nextActivity(settings.get(), BindActivity.class);
        requestCaptcha(bind, "bound@mail.example");
        // A wrong code is refused with the failure toast and the e-mail row stays empty; the same
        // bind screen then accepts the real code.
        enter(bind, "lib_verification_code", "wrong");
        tap(bind, "lib_confirm");
        waitUntil("the wrong captcha refused", () -> "验证失败，请检查验证码！".equals(toast()));
        assertEquals("", text(settings.get(), "lib_email"));

        enter(bind, "lib_verification_code", server.lastCaptcha("bound@mail.example"));
        tap(bind, "lib_confirm");
        waitUntil("the bind confirmation", () -> isShown(bind, "bind_remind_info"));
        assertEquals("bound@mail.example", text(settings.get(), "lib_email"));
        // The bound address becomes a login name that works with the existing password.
        assertEquals(0, LoginManager.getInstance().login(game, "bound@mail.example", "secret1").getCode());
    }

    @Test
    public void aThirdPlatformIsBoundThroughItsPageAndUnbound() throws Exception {
        Account me = logIn("qq@mail.example", "qqnick", "secret1");
        ActivityController<SettingActivity> settings = openSettings(openHome());
        tap(settings.get(), "lib_bind_layout");
        // The bind info loads after a request, so the test waits for QQ's unbound view before
        // tapping its row.
        waitUntil("the bind info", () -> isShown(settings.get(), "lib_qq_unbind"));
        tap(settings.get(), "lib_rl_qq");
        settings.pause();
        LoginActivity qq = nextActivity(settings.get(), LoginActivity.class);
        // The QQ page binds the account on the server, then calls back.
        server.bindThirdParty(me.getUserId(), 0, "qqname");
        WebView page = view(qq, "lib_webview");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "http://user.sdk-vendor.example/m/home?error=0&msg=ok");
        // Running the main looper lets the login activity handle the callback and finish.
        idle();
        assertTrue(qq.isFinishing());
        settings.resume();
        // The bound label is the resource text followed by the name the server holds for QQ.
        waitUntil("QQ bound", () -> (string(qq, "BindThirdPlatformFragment_2") + "qqname").equals(
                text(settings.get(), "lib_qq_bind_info")));
        shown(settings.get(), "lib_qq_removebind");

        tap(settings.get(), "lib_qq_removebind");
        waitUntil("QQ unbound", () -> isShown(settings.get(), "lib_qq_unbind"));
        assertEquals(string(qq, "BindThirdPlatformFragment_4"), text(settings.get(), "lib_qq_bind_info"));
        // The last check asks the server directly through Downloader and JsonHelper, so the unbind
        // is proven beyond the label.
        assertFalse(JsonHelper.getBindInfo(new Downloader(game).getBindInfo(me)).isQQBind());
    }

    @Test
    public void aPromotionCodeIsBoundOnceFromThePersonHome() throws Exception {
        logIn("promo@mail.example", "promonick", "secret1");
        call("doStartAccountHome");
        // A started controller is used so the home can be paused while the promotion screen is in
        // front and resumed after it.
        ActivityController<HomeTabActivity> home = startedController(game, HomeTabActivity.class);
        waitUntil("the promotion row", () -> isShown(home.get(), "lib_my_promotion_layout"));
        tap(home.get(), "lib_promotion_button");
        home.pause();
        SettingActivity promotion = nextActivity(home.get(), SettingActivity.class);
        // Confirming with no code gives the input-limit toast at once, with nothing sent.
        tap(promotion, "lib_confirm");
        assertEquals(string(promotion, "FragmentPromotionCodeSetting_input_limit"), toast());

        enter(promotion, "lib_promotion_code", "PROMO1");
        tap(promotion, "lib_confirm");
        // The screen finishes once the code is accepted; the resumed home then hides the promotion
        // row, which is why a code can be bound only once from there.
        waitUntil("the code bound", promotion::isFinishing);
        home.resume();
        waitUntil("the promotion row hidden", () -> !isShown(home.get(), "lib_my_promotion_layout"));
    }

    @Test
    public void aNewAvatarIsPickedCroppedTo96AndUploaded() throws Exception {
        Account me = logIn("avatar@mail.example", "avatarnick", "secret1");
        HomeTabActivity home = openHome();
        tap(home, "lib_account_avatar");
        SettingActivity settings = nextActivity(home, SettingActivity.class);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(
                settings.getResources().getIdentifier("lib_select_list", "id", settings.getPackageName()));
        // The avatar tap opens a dialog over settings; its list is looked up by resource name, and
        // row 1 is the album choice, as the ACTION_GET_CONTENT check below shows.
        clickRow(choices, 1);

        File picture = new File(settings.getCacheDir(), "album.png");
        // A 300 by 200 picture is neither square nor 96 wide, so a 96 by 96 upload can only come
        // from the crop and scaling.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent album = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // The album's answer is fed back by hand with the file's URI, which makes settings start
        // CropImage.
        shadowOf(settings).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        CropImage crop = nextActivity(settings, CropImage.class);
        // The crop result goes back to settings, which uploads it; the wait is on the server
        // record because the upload runs in the background.
        deliverResult(crop, settings);
        waitUntil("the avatar on the server", () -> !server.userById(me.getUserId()).avatar.isEmpty());

        String url = server.userById(me.getUserId()).avatar;
        // The uploaded bytes are fetched again from the URL the server recorded and decoded, so
        // the size checked is the one actually stored.
        byte[] uploaded = new Downloader(game).downloadBytes(url);
        Bitmap avatar = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(96, avatar.getWidth());
        assertEquals(96, avatar.getHeight());
        // The account and both image views update only after the upload, so each is waited for
        // rather than asserted at once.
        waitUntil("the account's avatar", () -> url.equals(CorePlatform.getInstance().getCurrentAccount(game).getAvatar()));
        waitUntil("the avatar shown", () -> ((ImageView) view(settings, "lib_setting_avatar")).getDrawable() != null
                && ((ImageView) view(home, "lib_account_avatar")).getDrawable() != null);
    }
}
