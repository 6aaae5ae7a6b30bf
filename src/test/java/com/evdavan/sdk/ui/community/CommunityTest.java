/*
 * Drives the community screens like a user, by clicking view ids, typing and waiting, against the
 * forum served for the tests. Each test starts with openForum, which registers, logs in through
 * LoginManager and keeps the list screen in the home field. The helpers then publish, open
 * details, reply and pick pictures from there. List rows are read by index after skipping header
 * views, so helpers return null until a row exists, and waitUntil polls until the asynchronous
 * loads have filled them. Detail pages are checked through the HTML last given to
 * loadDataWithBaseURL. The ScriptLog shadow records every evaluated script, for tests that need an
 * earlier one.
 */
package com.evdavan.sdk.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.LoginManager;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.ui.home.HomeTabActivity;
import com.evdavan.sdk.ui.view.CustomWebView;
import com.evdavan.sdk.ui.view.RefreshListView;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ForumHandler;

/** The community screens, from doStartAccountForum against the forum stand-in. */
public class CommunityTest extends SdkTestCase {

    /**
     * The forum list screen opened by openForum; publish, openFirstTheme and most tests use it as
     * their start screen.
     */
    private HomeTabActivity home;

    /** Keeps every script a web view evaluates, not only the last one. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static, so it fills across tests that use this shadow; the test that reads it clears it
         * first.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            // Delegating keeps the base shadow's own bookkeeping of the last script working.
            super.evaluateJavascript(script, callback);
        }
    }

    private void openForum(String name) throws Exception {
        openForum(name, "nick" + name.length());
    }

    /** Registers and logs in as the login screen does, then opens the forum and waits for its list. */
    private void openForum(String name, String nick) throws Exception {
        initSdk();
        register(name, nick, "secret1");
        // Code 0 is a successful login; openForum then relies on that logged-in account.
        assertEquals(0, LoginManager.getInstance().login(game, name, "secret1").getCode());
        home = openForum();
    }

    /** A field of a list row, or null while the list has no such row. */
    private static String row(Activity activity, String listId, int index, String field) {
        RefreshListView list = view(activity, listId);
        // Adapter positions count header views first, so data row 0 sits after them.
        int position = index + list.getHeaderViewsCount();
        // Rows past count minus footers are footers or missing rows. For example, with 1 header, 1
        // footer and 2 themes the count is 4: index 1 is position 2 and is read, while index 2 is
        // position 3 and gives null.
        if (list.getAdapter() == null || position >= list.getAdapter().getCount() - list.getFooterViewsCount()) {
            return null;
        }
        return rowText(rowView(list, index), field);
    }

    private static void tapRow(Activity activity, String listId, int index) {
        RefreshListView list = view(activity, listId);
        int position = index + list.getHeaderViewsCount();
        // The row's view is built from the adapter and passed as the clicked view; the position
        // doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // idle() runs the main-looper work that the click posts, such as starting the next
        // activity.
        idle();
    }

    /** Publishes from the list's post button, in the category at that position (-1: none). */
    private void publish(String title, String content, int category) throws Exception {
        click(home, "lib_post_theme_ibtn");
        CommunityActivity publish = nextActivity(home, CommunityActivity.class);
        // A category of -1 leaves the type menu untouched.
        if (category >= 0) {
            menu(publish, "lib_type_select_layout", category);
        }
        type(publish, "lib_theme_title_edit", title);
        type(publish, "lib_content_edit", content);
        click(publish, "lib_theme_publish");
        // Publishing is asynchronous; the screen finishing is the signal that the server accepted
        // it.
        waitUntil("published", publish::isFinishing);
        // Handing the result back to the list is what makes it reload and show the new theme.
        deliverResult(publish, home);
    }

    private void publish(String title, String content) throws Exception {
        publish(title, content, -1);
    }

    private CommunityActivity openFirstTheme() throws Exception {
        tapRow(home, "lib_theme_listview", 0);
        CommunityActivity detail = nextActivity(home, CommunityActivity.class);
        // The detail page has loaded once loadDataWithBaseURL has been called on its web view.
        waitUntil("detail", () -> html(detail) != null);
        return detail;
    }

    /** Sends a reply from the detail page and waits until its field is empty again. */
    private static void reply(Activity detail, String words) throws Exception {
        type(detail, "lib_reply_edit", words);
        click(detail, "lib_reply_button");
        // The field is cleared only after the reply is sent, so an empty field means the reply
        // went out.
        waitUntil("reply", () -> ((TextView) view(detail, "lib_reply_edit")).getText().length() == 0);
    }

    private static String html(Activity detail) {
        CustomWebView web = view(detail, "lib_comment_webview");
        // Null until the page has first loaded its HTML.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aPublishedThemeComesFirstInItsSection() throws Exception {
        openForum("poster@mail.example");
        publish("Older theme", "Words of the older theme");
        publish("Newest theme", "Words of the newest theme");
        // Newest first: the later theme must take row 0 and push the older one to row 1.
        waitUntil("list", () -> "Newest theme".equals(row(home, "lib_theme_listview", 0, "lib_theme_title")));
        assertEquals("Older theme", row(home, "lib_theme_listview", 1, "lib_theme_title"));
    }

    @Test
    public void aThemeOfTheNoticeCategoryIsListedWithTheStickyThemes() throws Exception {
        openForum("notice@mail.example");
        // Category position 2 in the type menu is the one expected to list the theme among the
        // sticky themes.
        publish("A notice for everyone", "Words of the notice", 2);
        // Entry 1 of the more menu switches the list to the sticky themes, where the notice shows
        // as row 0.
        menu(home, "lib_more_theme_layout", 1);
        waitUntil("sticky", () -> "A notice for everyone".equals(row(home, "lib_theme_listview", 0, "lib_theme_title")));
        // The same entry switches back, and the normal list then holds no data rows, only headers
        // and footers.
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
        // "Too short" has 9 characters, below the 10 that the toast text is formatted with, so it
        // is refused.
        type(detail, "lib_reply_edit", "Too short");
        click(detail, "lib_reply_button");
        assertEquals(String.format(string(detail, "ThemeDetailFragment_11"), 10), ShadowToast.getTextOfLatestToast());
        reply(detail, "An answer long enough");
        click(detail, "lib_top_refresh");
        // The new reply appears only after the refresh button reloads the page.
        waitUntil("reloaded", () -> html(detail).contains("An answer long enough"));

        // Back to the list, which reloads and counts the reply.
        detail.onBackPressed();
        // Back from the detail page returns a result that makes the list reload with the new
        // comment count.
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
        // Content of only spaces gets the same toast as a missing title, so it counts as empty.
        type(publish, "lib_content_edit", "   ");
        click(publish, "lib_theme_publish");
        assertEquals(string(publish, "PublishNewThemeFragment_2"), ShadowToast.getTextOfLatestToast());
        // "Short" has 5 characters, so this time the toast names the minimum of 10.
        type(publish, "lib_content_edit", "Short");
        click(publish, "lib_theme_publish");
        assertEquals(String.format(string(publish, "PublishNewThemeFragment_3"), 10), ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts closed the screen.
        assertFalse(publish.isFinishing());
    }

    @Test
    public void searchFindsATheme() throws Exception {
        openForum("seeker@mail.example");
        publish("Dragon hunting guide", "Words about hunting dragons");
        publish("Fishing tips", "Words about fishing in the lake");
        // Entry 0 of the more menu opens the search screen.
        menu(home, "lib_more_theme_layout", 0);
        CommunityActivity search = nextActivity(home, CommunityActivity.class);
        type(search, "lib_search_key", "dragon");
        click(search, "lib_search_button");
        waitUntil("results", () -> ((RefreshListView) view(search, "lib_search_result_list")).getAdapter() != null);
        RefreshListView list = view(search, "lib_search_result_list");
        // Only the dragon theme matches "dragon", so one data row remains after headers and
        // footers.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("Dragon hunting guide", row(search, "lib_search_result_list", 0, "lib_theme_title"));

        // A row tapped while the next search runs opens the theme it shows.
        PausedExecutorService background = new PausedExecutorService();
        // Tasks now wait in this executor until runAll, which fixes the order of the search and
        // the tap.
        ShadowPausedAsyncTask.overrideExecutor(background);
        type(search, "lib_search_key", "unicorn");
        click(search, "lib_search_button");
        // The second search's background work runs, but its result has not yet reached the list
        // when the tap is made, so row 0 still shows the dragon theme.
        background.runAll();
        tapRow(search, "lib_search_result_list", 0);
        // Running the detail load for the tapped row must show the theme the row showed, not a
        // result of the unicorn search.
        background.runAll();
        waitUntil("detail", () -> html(search) != null && html(search).contains("Words about hunting dragons"));
    }

    @Test
    @Config(shadows = ScriptLog.class)
    public void theDetailPageKeepsTheWordsAndHandsOnAuthorPostAndLinks() throws Exception {
        // The nick contains an apostrophe, to check that it is escaped inside the page's handler
        // script.
        openForum("oneil@mail.example", "O'Neil");
        publish("Theme of O'Neil", "Words of the first floor");
        CommunityActivity detail = openFirstTheme();
        // The page script's handlers get the author's uid and name and the post's own pid.
        Matcher onclick = Pattern.compile("onclick=\"([^\"]*)\"").matcher(html(detail));
        assertTrue(onclick.find());
        // The name's apostrophe is backslash-escaped in the script call, and the HTML entity &#39;
        // is turned back into an apostrophe before comparing.
        assertEquals("viewuserinfo('" + CorePlatform.getInstance().getCurrentAccount(game).getUserId() + "','O\\'Neil');",
                onclick.group(1).replace("&#39;", "'"));
        assertTrue(onclick.find());
        // The first floor's post id is 1.
        assertEquals("replybypid('1');", onclick.group(1));

        // A reply is appended through a JavaScript string literal, backslashes and all.
        ScriptLog.SCRIPTS.clear();
        reply(detail, "Saved in C:\\games\\new folder");
        String data = "";
        for (String script : ScriptLog.SCRIPTS) {
            // Only the last script that sets data is kept, which is the one that appends the
            // reply.
            data = script.startsWith("javascript:data=") ? script : data;
        }
        // The whole script must be one single-quoted literal, where any escaped character,
        // including \\ and \', counts as one unit.
        Matcher literal = Pattern.compile("javascript:data='((?:[^'\\\\]|\\\\.)*)'").matcher(data);
        assertTrue(data, literal.matches());
        // Unescaping drops one backslash from each escaped pair, so the original text with single
        // backslashes must come back.
        String appended = literal.group(1).replaceAll("\\\\(.)", "$1");
        assertTrue(appended, appended.contains("Saved in C:\\games\\new folder"));
        // The appended reply is the second floor, with post id 2.
        assertTrue(appended, appended.contains("replybypid('2');"));

        // Links in a comment open in the browser, with a stray % or over https too.
        CustomWebView web = view(detail, "lib_comment_webview");
        // A % not followed by two hex digits must not stop the link from opening, and an https
        // link must open too.
        for (String link : new String[] { "http://example.com/?off=50%", "https://example.com/" }) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
            // Each link must start an activity whose data is exactly that URI.
            assertEquals(Uri.parse(link), shadowOf(detail).getNextStartedActivity().getData());
        }
    }

    @Test
    public void theForumProfileShowsCreditsOwnThemesAndTheCollection() throws Exception {
        openForum("owner@mail.example");
        publish("My own theme", "Words of my own theme");
        CommunityActivity detail = openFirstTheme();
        // Entry 1 of the detail page's more menu is expected to show the ThemeDetailFragment_18
        // toast.
        menu(detail, "lib_top_more_layout", 1);
        assertEquals(string(detail, "ThemeDetailFragment_18"), ShadowToast.getTextOfLatestToast());

        // Entry 2 of the list's more menu opens the forum profile.
        menu(home, "lib_more_theme_layout", 2);
        CommunityActivity info = nextActivity(home, CommunityActivity.class);
        // The profile is loaded once it shows this account's nick, "nick18" as openForum derives
        // it.
        waitUntil("profile", () -> "nick18".equals(((TextView) view(info, "lib_forum_name")).getText().toString()));
        GridView credits = view(info, "lib_credit_list");
        // The credit grid must have 3 cells, and the first one must read "2".
        assertEquals(3, credits.getAdapter().getCount());
        assertEquals("2", ((TextView) credits.getAdapter().getView(0, null, credits).findViewById(
                info.getResources().getIdentifier("lib_forum_credit", "id", info.getPackageName()))).getText());

        click(info, "lib_my_theme");
        waitUntil("subjects", () -> "My own theme".equals(row(info, "lib_person_theme_listview", 0, "lib_theme_title")));
        // Back closes the own-themes list and keeps the profile screen, so the collection button
        // can be clicked next.
        info.onBackPressed();
        idle();
        click(info, "lib_my_collection");
        waitUntil("collection", () -> "My own theme".equals(row(info, "lib_person_theme_listview", 0, "lib_theme_title")));
        // Opened without its section, the detail learns it from the server.
        tapRow(info, "lib_person_theme_listview", 0);
        waitUntil("detail", () -> html(info) != null && html(info).contains("Words of my own theme"));
        View page = (View) view(info, "lib_comment_webview").getParent();
        // The title on the detail page must match the section name shown on the forum list.
        assertEquals(((TextView) view(home, "lib_theme_name")).getText().toString(), ((TextView) page.findViewById(
                info.getResources().getIdentifier("lib_title", "id", info.getPackageName()))).getText().toString());

        // A long press takes the theme out of the collection.
        info.onBackPressed();
        idle();
        RefreshListView collection = view(info, "lib_person_theme_listview");
        int first = collection.getHeaderViewsCount();
        // The long press is sent at the first data position, after the headers, with no view.
        collection.getOnItemLongClickListener().onItemLongClick(collection, null, first, first);
        confirmDialog(info);
        // Once the removal is confirmed, the collection has no first row left.
        waitUntil("removed", () -> row(info, "lib_person_theme_listview", 0, "lib_theme_title") == null);
    }

    @Test
    public void theDetailPageGetsTheForumScriptAfterARestartWithASavedForumAccount() throws Exception {
        openForum("again@mail.example");
        publish("Theme before the restart", "Words before the restart");
        // A new process: fresh SDK singletons; preferences, database and files stay.
        resetStaticState();
        initSdk();
        home = openForum();
        CommunityActivity detail = openFirstTheme();

        // The page loads its script from a local file, so the path is taken from the src
        // attribute.
        Matcher script = Pattern.compile("src=\"file://([^\"]+)\"").matcher(html(detail));
        assertTrue(html(detail), script.find());
        String js = new String(Files.readAllBytes(Paths.get(script.group(1))), StandardCharsets.UTF_8);
        // The file must contain the setdata function that the detail page calls.
        assertTrue(js.contains("function setdata("));
    }

    private static void tapTile(Activity activity, int position) {
        GridView tiles = view(activity, "lib_image_gallery");
        // Tiles are clicked like list rows, with the position used as the id.
        tiles.performItemClick(tiles.getAdapter().getView(position, null, tiles), position, position);
        idle();
    }

    private static int tiles(Activity activity) {
        return ((GridView) view(activity, "lib_image_gallery")).getAdapter().getCount();
    }

    /** Taps the add tile, the last one, takes that choice (0: camera, 1: album) and gets back that picture. */
    private static void pick(Activity activity, int choice, Uri picked) {
        // The add tile is always the last one, after any picked pictures.
        tapTile(activity, tiles(activity) - 1);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(
                activity.getResources().getIdentifier("lib_select_list", "id", activity.getPackageName()));
        choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Choice 0 must send a camera capture request, and choice 1 must ask for content to get.
        assertEquals(choice == 0 ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // The answer is sent back as RESULT_OK with the given URI as data, which may be null.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    /** Opens the picture strip with its button, taps the add tile and picks a small PNG from the album. */
    private void pickPicture(Activity activity, String stripButton) throws Exception {
        click(activity, stripButton);
        // A 40 by 30 red bitmap is saved as PNG in the cache directory, so a test can later check
        // the shown width of 40.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(game.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(activity, 1, Uri.fromFile(file));
    }

    @Test
    public void aPictureThatCannotBeReadAddsNoTile() throws Exception {
        openForum("unread@mail.example");
        click(home, "lib_post_theme_ibtn");
        CommunityActivity publish = nextActivity(home, CommunityActivity.class);
        click(publish, "lib_add_picture");
        // A camera answer without a picture gives the PhotoSelect_6 toast.
        pick(publish, 0, null);
        assertEquals(string(publish, "PhotoSelect_6"), ShadowToast.getTextOfLatestToast());
        // Only the add tile is left, so no picture tile was added.
        assertEquals(1, tiles(publish));

        // A document that cannot be copied, a gallery that gives no file path, a file of another type.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // This document's stream throws as soon as it is read, so copying the picture fails.
        shadowOf(publish.getContentResolver()).registerInputStream(document, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("not downloaded");
            }
        });
        ShadowContentResolver.registerProviderInternal("com.example.gallery", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The provider's cursor has only an _id column, so no file path can be read from
                // it.
                MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
                cursor.addRow(new Object[] { 7 });
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return "image/png";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // The three picks are an unreadable document, a gallery item without a path, and a .bmp
        // file.
        for (String picked : new String[] { document.toString(), "content://com.example.gallery/photos/7",
                "file:/sdcard/DCIM/photo.bmp" }) {
            // Resetting the toasts makes each assertion see the toast of this pick, not the
            // previous one.
            ShadowToast.reset();
            pick(publish, 1, Uri.parse(picked));
            // Each pick must give the PhotoSelect_5 toast, and the URI is used as the message when
            // the assertion fails.
            assertEquals(picked, string(publish, "PhotoSelect_5"), ShadowToast.getTextOfLatestToast());
            assertEquals(picked, 1, tiles(publish));
        }
    }

    @Test
    public void aPictureIsShownFullSizeAndPublishedWithTheTheme() throws Exception {
        openForum("painter@mail.example");
        click(home, "lib_post_theme_ibtn");
        CommunityActivity publish = nextActivity(home, CommunityActivity.class);
        type(publish, "lib_theme_title_edit", "Theme with a picture");
        type(publish, "lib_content_edit", "Words under the picture");
        pickPicture(publish, "lib_add_picture");

        // Tile 0 is the picked picture, because the add tile moved after it.
        tapTile(publish, 0);
        ImageView full = view(publish, "lib_big_bitmap");
        // A width of 40, the width the bitmap was created with, shows the picture at full size.
        assertEquals(40, full.getDrawable().getIntrinsicWidth());
        // Back closes the full-size view and keeps the publish screen open.
        publish.onBackPressed();
        idle();

        click(publish, "lib_theme_publish");
        waitUntil("published", publish::isFinishing);
        deliverResult(publish, home);
        waitUntil("list", () -> "Theme with a picture".equals(row(home, "lib_theme_listview", 0, "lib_theme_title")));
        String page = html(openFirstTheme());
        // The published theme's page must link the attachment URL that ForumHandler serves.
        assertTrue(page, page.contains(ForumHandler.ATTACHMENT_URL));
    }

    @Test
    public void aReplyToAFloorQuotesItAndCarriesAPicture() throws Exception {
        openForum("quoter@mail.example");
        publish("Theme with floors", "Words of the first floor");
        CommunityActivity detail = openFirstTheme();
        reply(detail, "Words of the second floor");
        click(detail, "lib_top_refresh");
        waitUntil("reloaded", () -> html(detail).contains("Words of the second floor"));

        CustomWebView web = view(detail, "lib_comment_webview");
        // The web view client reads this URL as a reply to floor index 1.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://replyindex=1");
        // The hint is expected to name floor "2" for index 1.
        assertEquals(String.format(string(detail, "ThemeDetailFragment_6"), "2"),
                ((TextView) view(detail, "lib_reply_edit")).getHint().toString());
        // The picture strip is opened with the camera-image button here, but the picture still
        // comes from the album choice.
        pickPicture(detail, "lib_image_camera");
        reply(detail, "Words of the third floor");
        click(detail, "lib_top_refresh");
        waitUntil("reloaded", () -> html(detail).contains("Words of the third floor"));
        String page = html(detail);
        // A reply to a floor quotes that floor in a blockquote and also carries the picture's
        // attachment URL.
        assertTrue(page, page.contains("<blockquote>"));
        assertTrue(page, page.contains(ForumHandler.ATTACHMENT_URL));
    }
}
