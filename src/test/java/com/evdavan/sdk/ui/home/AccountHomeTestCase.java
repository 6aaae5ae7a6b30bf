/*
 * Base for account-home tests. logIn makes sure the SDK is initialized, registers an account and
 * signs it in. openHome then starts the account home and returns only once the business status and
 * forum grade fields no longer show "--". clickRow and toast are shared helpers that subclasses
 * use for list taps and toast checks.
 */
package com.evdavan.sdk.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AdapterView;
import android.widget.ListView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.bean.Account;

import org.robolectric.shadows.ShadowToast;

/** Account home tests: an account logged in as the login screens do it, then the screens from doStartAccountHome. */
public abstract class AccountHomeTestCase extends SdkTestCase {

    /** Registers an account on the stand-in and logs it in through LocalLoginFragment's own calls. */
    protected Account logIn(String name, String nick, String password) throws Exception {
        // initSdk runs only while no app info is known for game. A second logIn in the same test,
        // as in sendFirstMessage, therefore reuses the initialized SDK.
        if (CorePlatform.getInstance().getAppInfo(game) == null) {
            initSdk();
        }
        register(name, nick, password);
        return signIn(name, password);
    }

    /** doStartAccountHome, and the person home once its balance and forum info came back. */
    protected HomeTabActivity openHome() throws Exception {
        call("doStartAccountHome");
        final HomeTabActivity home = nextActivity(game, HomeTabActivity.class);
        // Both fields must have lost "--" before the home is returned, so callers can assert their
        // texts directly without waiting again.
        waitUntil("the account home", () -> !text(home, "lib_business_status").contains("--")
                && !text(home, "lib_forum_grade").contains("--"));
        return home;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a data row of a list (below its header views), as a user does. */
    protected static void clickRow(AdapterView<?> list, int row) {
        // Turns a data row into an adapter position by adding the header count, and only for a
        // ListView. For example, row 0 under one header is position 1. Other AdapterViews are
        // taken to have no headers, so row and position match.
        int position = row + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
        // Fails with the row and the list size instead of letting an index error surface from the
        // adapter.
        if (position >= list.getCount()) {
            fail("no row " + row + " in a list of " + list.getCount());
        }
        // rowView takes the data row, while the click takes the adapter position and that
        // position's id, the same arguments a real tap hands to the item-click listener.
        list.performItemClick(rowView(list, row), position, list.getItemIdAtPosition(position));
        // Runs the main-looper work the click posted, so callers can assert right after clickRow
        // returns.
        idle();
    }
}
