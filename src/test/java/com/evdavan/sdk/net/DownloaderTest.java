/*
 * Drives the SDK's Downloader, JsonHelper and DatabaseManager against the test server that
 * SdkTestCase starts, one flow per test. Every test first calls initSdk(), then registers an
 * account through the base class's register helper, which returns the parsed Account with its user
 * id, nick and token. The Downloader methods return raw answer text or a BaseResult whose code is
 * 0 on success. The parsers are checked on both success and failure text. The database test relies
 * on the account from register already carrying a token.
 */
package com.evdavan.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.SdkTestCase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.db.DatabaseManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The client's requests, signs and parsers against the server stand-in. */
public class DownloaderTest extends SdkTestCase {

    @Test
    public void registerThenLoginParsesTheAccountAndAWrongPasswordIsAnError() throws Exception {
        initSdk();
        Downloader downloader = new Downloader(game);
        Account registered = register("player@mail.example", "nick19", "secret1");

        // The same address logs in, so the user id from registration and the parsed login account
        // must match, and the token must not be empty.
        Account loggedIn = JsonHelper.getLoginAccount(downloader.login("player@mail.example", "secret1"));
        assertNotNull(loggedIn);
        assertEquals(registered.getUserId(), loggedIn.getUserId());
        assertEquals("nick19", loggedIn.getNick());
        assertTrue(loggedIn.getToken().length() > 0);

        String wrong = downloader.login("player@mail.example", "secret2");
        // On a failed login the account parser gives null, while the plain result parser still
        // reads a nonzero code and a message from the same text.
        assertNull(JsonHelper.getLoginAccount(wrong));
        BaseResult error = JsonHelper.getBaseResult(wrong);
        assertNotEquals(0, error.getCode());
        assertTrue(error.getMsg().length() > 0);
    }

    @Test
    public void aRequestSignedWithAnotherAppKeyIsRefusedAndAnEmptyAnswerIsNoSuccess() throws Exception {
        initSdk();
        Downloader downloader = new Downloader(game);
        Account account = register("signer@mail.example", "nick19", "secret1");
        assertEquals(0, downloader.checkNewUserState(account).getCode());

        // The app id is registered again on the server with a different key, so the client's
        // requests, still signed with APP_KEY, no longer match what the server checks.
        server.registerApp(APP_ID, "another-app-key-0123456789abcdef");
        // The refused request still parses to a result, with code 10005 rather than 0.
        assertEquals(10005, downloader.checkNewUserState(account).getCode());

        // With the server stopped no answer arrives, and the same call reports -1 instead of
        // throwing.
        server.stop();
        assertEquals(-1, downloader.checkNewUserState(account).getCode());
    }

    @Test
    public void aPublishedThemeIsParsedFromTheSectionList() throws Exception {
        initSdk();
        Downloader downloader = new Downloader(game);
        Account account = register("poster@mail.example", "nick19", "secret1");
        CorePlatform.getInstance().setCurrentAccount(account);
        // The current account has to be set first, because loginForum uses it; its result gives
        // the top section id.
        int section = CorePlatform.getInstance().loginForum(game).getfId();
        // Themes are published in the first child of that section, read from page 1 of its section
        // list.
        int child = downloader.getSections(section, 1).get(0).getFid();

        assertEquals(0, downloader.publishNewThemeWithoutType(child, "First theme", "Some words for the first theme",
                new ArrayList<Integer>()).getCode());
        String list = downloader.getNormalThemeList(Integer.toString(child), 1);
        ArrayList<Theme> themes = JsonHelper.getThemes(list, game);
        assertEquals(1, themes.size());
        assertEquals("First theme", themes.get(0).getTitle());
        // The count parsed from the same list text agrees with the single theme parsed from it.
        assertEquals(1, JsonHelper.getThemeCount(list));
    }

    @Test
    public void theAccountAndItsTokenSurviveTheDatabaseAndOtherTemporaryAccountsAreDeleted() throws Exception {
        initSdk();
        Account account = register("stored@mail.example", "nick19", "secret1");
        DatabaseManager database = DatabaseManager.getInstance(game);
        // Only an account flagged with 1 here is found again by getCurrentLoginAccount.
        account.setIsCurrentLoginAccount((short) 1);
        assertTrue(database.updateAccount(account));

        Account stored = database.getCurrentLoginAccount();
        assertEquals(account.getUserId(), stored.getUserId());
        assertEquals(account.getNick(), stored.getNick());
        assertEquals(account.getToken(), stored.getToken());

        database.setTokenError(stored);
        // After setTokenError the stored token for that user id reads back as an empty string.
        assertEquals("", database.getToken(account.getUserId()));

        Account temporary = register("temporary@mail.example", "nick20", "secret1");
        // Platform -1 is what makes this second account the temporary one that getTempAccount
        // would find.
        temporary.setPlatform((short) -1);
        assertTrue(database.updateAccount(temporary));
        // The call gets the kept account's id and is expected to delete the other temporary
        // account, so none is left afterwards.
        assertTrue(database.deleteTempAccount(account.getUserId()));
        assertNull(database.getTempAccount());
    }

    @Test
    public void anUploadAnsweredWithTextIsAFailedUpload() throws Exception {
        initSdk();
        // A local server on the loopback address and a free port (0) answers every path with the
        // plain text "upload failed" and status 200.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "upload failed".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        // The http.proxyPort system property is pointed at this server's port.
        System.setProperty("http.proxyPort", Integer.toString(page.getAddress().getPort()));
        try {
            // A text answer instead of a parsable result makes the upload return -1.
            assertEquals(-1, new Downloader(game).uploadAttachmentImage(1, null));
        } finally {
            // The server is stopped even when the assertion fails, so the port is not held by
            // later tests.
            page.stop(0);
        }
    }
}
