/*
 * Logs an account in and opens its account home. It checks the nickname, the credit status filled
 * with "0", the forum grade text, and a game gallery holding one entry whose icon has a drawable.
 */
package com.evdavan.sdk.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;

/** The account home of a logged-in account. */
public class PersonHomeFragmentTest extends AccountHomeTestCase {

    @Test
    public void personHomeShowsTheNicknameCreditsAndGamesFromTheServer() throws Exception {
        logIn("home@mail.example", "homenick", "secret1");
        HomeTabActivity home = openHome();

        assertEquals("homenick", text(home, "lib_account_username"));
        // The expected text is the format resource filled with "0", so the check follows the
        // resource wording and fails only when the shown value differs.
        assertEquals(String.format(string(home, "lib_business_status"), "0"), text(home, "lib_business_status"));
        // The grade label is the resource prefix followed by the grade name the server returns.
        assertEquals(string(home, "PersonHomeFragment_1") + "新手上路", text(home, "lib_forum_grade"));
        GridView games = view(home, "lib_image_gallery");
        assertEquals(1, games.getAdapter().getCount());
        // The icon id is resolved by its resource name through getIdentifier, within the home's
        // package.
        ImageView icon = rowView(games, 0).findViewById(
                home.getResources().getIdentifier("lib_image", "id", home.getPackageName()));
        // A non-null drawable is how this test tells that the icon image was actually set on the
        // row.
        assertNotNull(icon.getDrawable());
    }
}
