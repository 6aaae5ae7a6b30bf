package com.evdavan.sdk.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.sdk.LoginManager;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.ui.home.HomeTabActivity;
import com.evdavan.sdk.ui.view.CustomWebView;
import com.evdavan.sdk.ui.view.RefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ForumHandler;

/** The community screens, from doStartAccountForum against the forum stand-in. */
public class CommunityTest extends SdkTestCase {

    private HomeTabActivity home;

    /** Registers and logs in as the login screen does, then opens the forum and waits for its list. */
    private void openForum(String name) throws Exception {
        initSdk();
        register(name, "nick" + name.length(), "secret1");
        assertEquals(0, LoginManager.getInstance().login(game, name, "secret1").getCode());
        call("doStartAccountForum");
        home = nextActivity(game, HomeTabActivity.class);
        waitUntil("sections", () -> ((TextView) view(home, "lib_theme_name")).getText().length() > 0);
    }

    /** A field of a list row, or null while the list has no such row. */
    private static String row(Activity activity, String listId, int index, String field) {
        RefreshListView list = view(activity, listId);
        int position = index + list.getHeaderViewsCount();
        if (list.getAdapter() == null || position >= list.getAdapter().getCount() - list.getFooterViewsCount()) {
            return null;
        }
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(
                activity.getResources().getIdentifier(field, "id", activity.getPackageName()))).getText().toString();
    }

    private static void tapRow(Activity activity, String listId, int index) {
        RefreshListView list = view(activity, listId);
        int position = index + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Opens the pop-up menu behind the view and taps its entry. */
    private static void menu(Activity activity, String idName, int position) {
        click(activity, idName);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Publishes from the list's post button, in the category at that position (-1: none). */
    private void publish(String title, String content, int category) throws Exception {
        click(home, "lib_post_theme_ibtn");
        CommunityActivity publish = nextActivity(home, CommunityActivity.class);
        if (category >= 0) {
            menu(publish, "lib_type_select_layout", category);
        }
        type(publish, "lib_theme_title_edit", title);
        type(publish, "lib_content_edit", content);
        click(publish, "lib_theme_publish");
        waitUntil("published", publish::isFinishing);
        deliverResult(publish, home);
    }

    private void publish(String title, String content) throws Exception {
        publish(title, content, -1);
    }

    private CommunityActivity openFirstTheme() throws Exception {
        tapRow(home, "lib_theme_listview", 0);
        CommunityActivity detail = nextActivity(home, CommunityActivity.class);
        waitUntil("detail", () -> html(detail) != null);
        return detail;
    }

    private static String html(Activity detail) {
        CustomWebView web = view(detail, "lib_comment_webview");
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aPublishedThemeComesFirstInItsSection() throws Exception {
        openForum("poster@mail.example");
        publish("Older theme", "Words of the older theme");
        publish("Newest theme", "Words of the newest theme");
        waitUntil("list", () -> "Newest theme".equals(row(home, "lib_theme_listview", 0, "lib_theme_title")));
        assertEquals("Older theme", row(home, "lib_theme_listview", 1, "lib_theme_title"));
    }

    @Test
    public void aThemeOfTheNoticeCategoryIsListedWithTheStickyThemes() throws Exception {
        openForum("notice@mail.example");
        publish("A notice for everyone", "Words of the notice", 2);
        menu(home, "lib_more_theme_layout", 1);
        waitUntil("sticky", () -> "A notice for everyone".equals(row(home, "lib_theme_listview", 0, "lib_theme_title")));
        menu(home, "lib_more_theme_layout", 1);
        RefreshListView list = view(home, "lib_theme_listview");
        waitUntil("normal", () -> list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount());
    }

    @Test
    public void aReplyIsInTheDetailPage() throws Exception {
        openForum("replier@mail.example");
        publish("Theme to answer", "Words of the theme to answer");
        CommunityActivity detail = openFirstTheme();
        assertTrue(html(detail).contains("Words of the theme to answer"));
        type(detail, "lib_reply_edit", "Too short");
        click(detail, "lib_reply_button");
        assertEquals(String.format(string(detail, "ThemeDetailFragment_11"), 10), ShadowToast.getTextOfLatestToast());
        type(detail, "lib_reply_edit", "An answer long enough");
        click(detail, "lib_reply_button");
        waitUntil("reply", () -> ((TextView) view(detail, "lib_reply_edit")).getText().length() == 0);
        click(detail, "lib_top_refresh");
        waitUntil("reloaded", () -> html(detail).contains("An answer long enough"));

        // Back to the list, which reloads and counts the reply.
        detail.onBackPressed();
        deliverResult(detail, home);
        waitUntil("count", () -> row(home, "lib_theme_listview", 0, "lib_comment_num").endsWith("1"));
    }

    @Test
    public void anEmptyTitleOrContentIsRefused() throws Exception {
        openForum("empty@mail.example");
        click(home, "lib_post_theme_ibtn");
        CommunityActivity publish = nextActivity(home, CommunityActivity.class);
        type(publish, "lib_content_edit", "Words without a title");
        click(publish, "lib_theme_publish");
        assertEquals(string(publish, "PublishNewThemeFragment_2"), ShadowToast.getTextOfLatestToast());
        type(publish, "lib_theme_title_edit", "A title");
        type(publish, "lib_content_edit", "   ");
        click(publish, "lib_theme_publish");
        assertEquals(string(publish, "PublishNewThemeFragment_2"), ShadowToast.getTextOfLatestToast());
        type(publish, "lib_content_edit", "Short");
        click(publish, "lib_theme_publish");
        assertEquals(String.format(string(publish, "PublishNewThemeFragment_3"), 10), ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
    }

    @Test
    public void searchFindsATheme() throws Exception {
        openForum("seeker@mail.example");
        publish("Dragon hunting guide", "Words about hunting dragons");
        publish("Fishing tips", "Words about fishing in the lake");
        menu(home, "lib_more_theme_layout", 0);
        CommunityActivity search = nextActivity(home, CommunityActivity.class);
        type(search, "lib_search_key", "dragon");
        click(search, "lib_search_button");
        waitUntil("results", () -> ((RefreshListView) view(search, "lib_search_result_list")).getAdapter() != null);
        RefreshListView list = view(search, "lib_search_result_list");
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("Dragon hunting guide", row(search, "lib_search_result_list", 0, "lib_theme_title"));
    }

    @Test
    public void theForumProfileShowsCreditsOwnThemesAndTheCollection() throws Exception {
        openForum("owner@mail.example");
        publish("My own theme", "Words of my own theme");
        CommunityActivity detail = openFirstTheme();
        menu(detail, "lib_top_more_layout", 1);
        assertEquals(string(detail, "ThemeDetailFragment_18"), ShadowToast.getTextOfLatestToast());

        menu(home, "lib_more_theme_layout", 2);
        CommunityActivity info = nextActivity(home, CommunityActivity.class);
        waitUntil("profile", () -> "nick18".equals(((TextView) view(info, "lib_forum_name")).getText().toString()));
        GridView credits = view(info, "lib_credit_list");
        assertEquals(3, credits.getAdapter().getCount());
        assertEquals("2", ((TextView) credits.getAdapter().getView(0, null, credits).findViewById(
                info.getResources().getIdentifier("lib_forum_credit", "id", info.getPackageName()))).getText());

        click(info, "lib_my_theme");
        waitUntil("subjects", () -> "My own theme".equals(row(info, "lib_person_theme_listview", 0, "lib_theme_title")));
        info.onBackPressed();
        idle();
        click(info, "lib_my_collection");
        waitUntil("collection", () -> "My own theme".equals(row(info, "lib_person_theme_listview", 0, "lib_theme_title")));
        // Opened without its section, the detail learns it from the server.
        tapRow(info, "lib_person_theme_listview", 0);
        waitUntil("detail", () -> html(info) != null && html(info).contains("Words of my own theme"));
        View page = (View) view(info, "lib_comment_webview").getParent();
        assertEquals(((TextView) view(home, "lib_theme_name")).getText().toString(), ((TextView) page.findViewById(
                info.getResources().getIdentifier("lib_title", "id", info.getPackageName()))).getText().toString());

        // A long press takes the theme out of the collection.
        info.onBackPressed();
        idle();
        RefreshListView collection = view(info, "lib_person_theme_listview");
        int first = collection.getHeaderViewsCount();
        collection.getOnItemLongClickListener().onItemLongClick(collection, null, first, first);
        ShadowDialog.getLatestDialog().findViewById(
                info.getResources().getIdentifier("positiveButton", "id", info.getPackageName())).performClick();
        waitUntil("removed", () -> row(info, "lib_person_theme_listview", 0, "lib_theme_title") == null);
    }

    @Test
    public void theDetailPageGetsTheForumScriptAfterARestartWithASavedForumAccount() throws Exception {
        openForum("again@mail.example");
        publish("Theme before the restart", "Words before the restart");
        // A new process: fresh SDK singletons; preferences, database and files stay.
        resetStaticState();
        initSdk();
        call("doStartAccountForum");
        home = nextActivity(game, HomeTabActivity.class);
        waitUntil("sections", () -> ((TextView) view(home, "lib_theme_name")).getText().length() > 0);
        CommunityActivity detail = openFirstTheme();

        Matcher script = Pattern.compile("src=\"file://([^\"]+)\"").matcher(html(detail));
        assertTrue(html(detail), script.find());
        String js = new String(Files.readAllBytes(Paths.get(script.group(1))), StandardCharsets.UTF_8);
        assertTrue(js.contains("function setdata("));
    }

    private static void tapTile(Activity activity, int position) {
        GridView tiles = view(activity, "lib_image_gallery");
        tiles.performItemClick(tiles.getAdapter().getView(position, null, tiles), position, position);
        idle();
    }

    /** Opens the picture strip with its button, taps the add tile and picks a small PNG from the album. */
    private void pickPicture(Activity activity, String stripButton) throws Exception {
        click(activity, stripButton);
        tapTile(activity, 0);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(
                activity.getResources().getIdentifier("lib_select_list", "id", activity.getPackageName()));
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(game.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void aPictureIsShownFullSizeAndPublishedWithTheTheme() throws Exception {
        openForum("painter@mail.example");
        click(home, "lib_post_theme_ibtn");
        CommunityActivity publish = nextActivity(home, CommunityActivity.class);
        type(publish, "lib_theme_title_edit", "Theme with a picture");
        type(publish, "lib_content_edit", "Words under the picture");
        pickPicture(publish, "lib_add_picture");

        tapTile(publish, 0);
        ImageView full = view(publish, "lib_big_bitmap");
        assertEquals(40, full.getDrawable().getIntrinsicWidth());
        publish.onBackPressed();
        idle();

        click(publish, "lib_theme_publish");
        waitUntil("published", publish::isFinishing);
        deliverResult(publish, home);
        waitUntil("list", () -> "Theme with a picture".equals(row(home, "lib_theme_listview", 0, "lib_theme_title")));
        String page = html(openFirstTheme());
        assertTrue(page, page.contains(ForumHandler.ATTACHMENT_URL));
    }

    @Test
    public void aReplyToAFloorQuotesItAndCarriesAPicture() throws Exception {
        openForum("quoter@mail.example");
        publish("Theme with floors", "Words of the first floor");
        CommunityActivity detail = openFirstTheme();
        type(detail, "lib_reply_edit", "Words of the second floor");
        click(detail, "lib_reply_button");
        waitUntil("reply", () -> ((TextView) view(detail, "lib_reply_edit")).getText().length() == 0);
        click(detail, "lib_top_refresh");
        waitUntil("reloaded", () -> html(detail).contains("Words of the second floor"));

        CustomWebView web = view(detail, "lib_comment_webview");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://replyindex=1");
        assertEquals(String.format(string(detail, "ThemeDetailFragment_6"), "2"),
                ((TextView) view(detail, "lib_reply_edit")).getHint().toString());
        pickPicture(detail, "lib_image_camera");
        type(detail, "lib_reply_edit", "Words of the third floor");
        click(detail, "lib_reply_button");
        waitUntil("reply", () -> ((TextView) view(detail, "lib_reply_edit")).getText().length() == 0);
        click(detail, "lib_top_refresh");
        waitUntil("reloaded", () -> html(detail).contains("Words of the third floor"));
        String page = html(detail);
        assertTrue(page, page.contains("<blockquote>"));
        assertTrue(page, page.contains(ForumHandler.ATTACHMENT_URL));
    }
}
