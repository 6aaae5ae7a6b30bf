/*
 * Tests the forum theme list reached through doStartAccountForum. Each test logs in, posts themes
 * through Downloader, opens the forum and reads rows of lib_theme_listview. rows and row count
 * data rows only, leaving out headers and footers. pullUp and pullDown drive paging and refreshing
 * with synthetic touch events, and stop taps the loading dialog's stop icon. Every helper reads
 * the list through home, so each test must set home before calling any of them.
 */
package com.evdavan.sdk.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.LoginManager;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.view.RefreshListView;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;

/** The forum's theme list, opened by doStartAccountForum, against the forum stand-in. */
public class ThemeListFragmentTest extends SdkTestCase {

    /**
     * Set by each test from openForum or nextActivity. list, row and stop all look views up
     * through it.
     */
    private HomeTabActivity home;

    /** Logs in as the login screen does and gives the forum's first section. */
    private int login() throws Exception {
        initSdk();
        register("reader@mail.example", "reader", "secret1");
        // A code of 0 is the success value this test requires of the login.
        assertEquals(0, LoginManager.getInstance().login(game, "reader@mail.example", "secret1").getCode());
        // Also logs in to the forum. The returned fid is the section that post writes themes into.
        return CorePlatform.getInstance().loginForum(game).getfId();
    }

    private void post(int fid, String title) {
        // Each post must return code 0, so the later row counts match the number of themes posted.
        // The empty list passes no type ids.
        assertEquals(0, new Downloader(game).publishNewThemeWithoutType(fid, title, "Some words of " + title,
                new ArrayList<Integer>()).getCode());
    }

    private RefreshListView list() {
        return view(home, "lib_theme_listview");
    }

    private int rows() {
        // Adapter count minus header and footer views. For example, 22 adapter entries with one
        // header and one footer give 20 theme rows.
        return list().getAdapter().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount();
    }

    private String row(int index, String field) {
        // Returns null past the end instead of failing, so waitUntil predicates can poll row(0,
        // ...) before the list has filled.
        if (index >= rows()) {
            return null;
        }
        return rowText(rowView(list(), index), field);
    }

    /** Scrolls to the end and pushes the list up past its footer, as a finger does. */
    private void pullUp() {
        RefreshListView list = list();
        // Selects the last data row (count - footers - 1), then drags from y 3000 up to 10, which
        // the list takes as a push past its footer.
        pull(list.getAdapter().getCount() - list.getFooterViewsCount() - 1, 3000, 10, 0);
    }

    /** Scrolls to the top and pulls the list down past its header. */
    private void pullDown() {
        // Selects position 0, then drags from y 0 down to 3000.
        pull(0, 0, 10, 3000);
    }

    private void pull(int position, int... ys) {
        RefreshListView list = list();
        list.setSelection(position);
        // Idling 100 ms lets the new selection lay out before the touch events arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long now = SystemClock.uptimeMillis();
        // All events share one timestamp. ys[0] is the down point, ys[1] and ys[2] are the two
        // moves, and the up lands at ys[2], so exactly three values are required.
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, ys[0], 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, ys[1], 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, ys[2], 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, ys[2], 0));
        idle();
    }

    /** Taps the stop icon of the loading dialog. */
    private void stop() {
        // The latest dialog is taken to be the loading dialog of the running load. Its stop icon
        // is found by resource name.
        ShadowDialog.getLatestDialog().findViewById(
                home.getResources().getIdentifier("lib_stop_icon", "id", home.getPackageName())).performClick();
        idle();
    }

    @Test
    public void theSectionShowsTheThemesTheServerHoldsPageByPage() throws Exception {
        int fid = login();
        // Posts 21 themes, one more than the 20 rows waited for below, so the 21st appears only
        // after the next page loads.
        for (int i = 1; i <= 21; i++) {
            post(fid, "Theme " + i);
        }
        home = openForum();
        waitUntil("first page", () -> rows() == 20);
        // Newest first: "Theme 21" heads the list, and "Theme 1" becomes row 20 once the second
        // page is in.
        assertEquals("Theme 21", row(0, "lib_theme_title"));
        assertEquals("reader", row(0, "lib_publishname"));

        pullUp();
        waitUntil("second page", () -> rows() == 21);
        assertEquals("Theme 1", row(20, "lib_theme_title"));
    }

    @Test
    public void theListFollowsTheChosenSection() throws Exception {
        int fid = login();
        post(fid, "A theme of the first section");
        // The fourth section in the server's list. Index 3 matches menu entry 3, chosen below.
        int fourth = new Downloader(game).getSections(fid, 1).get(3).getFid();
        post(fourth, "A theme of the fourth section");
        home = openForum();
        waitUntil("first section", () -> rows() == 1);
        assertEquals("A theme of the first section", row(0, "lib_theme_title"));

        // Posted after the forum opened, so it can only show if choosing the section fetches that
        // section again from the server.
        post(fourth, "A later theme of the fourth section");
        // Chooses entry 3 of the section menu, which is the fourth section.
        menu(home, "lib_theme_type_layout", 3);
        waitUntil("fourth section", () -> "A later theme of the fourth section".equals(row(0, "lib_theme_title")));
        // Two rows: the theme posted before opening and the later one.
        assertEquals(2, rows());
        // The section's own counts come with its list, and go with it to the theme.
        list().performItemClick(null, list().getHeaderViewsCount(), 0);
        Section section = shadowOf(home).getNextStartedActivity().getParcelableExtra("subject");
        // The trailing commas keep, for example, fid=1 from matching fid=12. totalThreads=2 is the
        // count after both posts to the fourth section.
        assertTrue(section.toString(), section.toString().contains("fid=" + fourth + ",")
                && section.toString().contains("totalThreads=2,"));
    }

    @Test
    public void theListStaysUsableWhenALoadIsStoppedOrRunning() throws Exception {
        post(login(), "A theme");
        PausedExecutorService background = new PausedExecutorService();
        // From here, background AsyncTasks queue on this executor and run only on runAll. That
        // lets the test stop a load while its work is still pending.
        ShadowPausedAsyncTask.overrideExecutor(background);
        call("doStartAccountForum");
        home = nextActivity(game, HomeTabActivity.class);
        // The sections' load is stopped; a pull loads them and the theme load they start is
        // stopped too; the list can still be pulled again.
        stop();
        pullDown();
        // runAll finishes the work the pull queued, and idle then delivers the results on the main
        // thread. The same pair repeats after the second stop.
        background.runAll();
        idle();
        stop();
        pullDown();
        background.runAll();
        idle();
        // After two stops and two pulls, the single posted theme is shown.
        assertEquals(1, rows());

        // A row tapped while another section loads opens the theme it shows.
        menu(home, "lib_theme_type_layout", 2);
        background.runAll();
        // Tapped without idling after runAll, while the first section's row is still in the list.
        list().performItemClick(null, list().getHeaderViewsCount(), 0);
        // The started activity carries the tapped Theme under "theme".
        Theme theme = shadowOf(home).getNextStartedActivity().getParcelableExtra("theme");
        assertEquals("A theme", theme.getTitle());
    }
}
