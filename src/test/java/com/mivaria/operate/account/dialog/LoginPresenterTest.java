/*
 * Calls LoginPresenter and LoginModel directly against the loopback backend. The first test checks
 * that the SMS-mode input is trimmed and sent with the game id, and that a refusal reaches the
 * finish listener as code 3 with the server's message. The second checks the game-account request
 * (a GET carrying the token in MTOKEN) and how the list JSON becomes an AccountsModel: null
 * entries and roles, flag parsing, the default account and the latest login. It then checks that a
 * refused token passes on the server's own code and message.
 */
package com.mivaria.operate.account.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.accountslector.AccountsModel;
import com.mivaria.operate.support.AlResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoginPresenterTest {

    TestBackend server;
    /**
     * Volatile because the answer is swapped mid-test while the server thread reads it.
     */
    volatile String answer;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void smsLoginSendsTheTypedNumberAndCodeAndReportsARefusalAsCode3() throws Exception {
        // The message echoes the endpoint name, so "refused sms-login" proves which call's message
        // reached the listener.
        server = TestBackend.start((name, form) -> "{\"code\":100201,\"message\":\"refused " + name + "\"}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText etAccount = new EditText(activity);
        EditText etCode = new EditText(activity);
        // Spaces around both values check that they are trimmed before sending.
        etAccount.setText(" 13800001111 ");
        etCode.setText(" 123456 ");
        AtomicReference<AlResult<Void>> finished = new AtomicReference<>();
        LoginPresenter.getInstance().setFinishListener(finished::set);

        // The dialog's SMS mode: the second input is the code, sent to the SMS login.
        LoginPresenter.getInstance().loginWithPasswordInput(activity, etAccount, etCode);
        AlResult<Void> result = TestBackend.await(finished);

        Map<String, String> body = server.body("sms-login");
        assertEquals("13800001111", body.get("mobile"));
        assertEquals("123456", body.get("code"));
        // "g1" is the game id that TestBackend.start sets in the options.
        assertEquals("g1", body.get("game_key"));
        // A refused login reaches the dialog's owner as code 3 with the server's message.
        assertEquals(3, result.code());
        assertFalse(result.success());
        assertEquals("refused sms-login", result.message());
    }

    @Test
    public void accountListComesFromTheTokensGameAccounts() throws Exception {
        // Four entries, one of them null, must yield 3 accounts, so nulls are dropped; the kept
        // order is a1, a2, a3. a1's roles [hero, null] must yield one role.
        answer = "{\"code\":0,\"result\":{\"list\":["
                + "{\"account\":\"a1\",\"alias\":\"one\",\"enable\":1,\"last_login_at\":100,\"roles\":[{\"nick\":\"hero\",\"serve\":\"s1\"},null]},"
                + "null,"
                + "{\"account\":\"a2\",\"enable\":0,\"default\":1,\"last_login_at\":300,\"register\":1},"
                + "{\"account\":\"a3\",\"enable\":\"1\",\"default\":true,\"last_login_at\":300}]}}";
        server = TestBackend.start((name, form) -> answer);
        AtomicReference<AlResult<AccountsModel>> listed = new AtomicReference<>();

        new LoginModel().fetchGameAccounts("tok-1", listed::set);
        AlResult<AccountsModel> result = TestBackend.await(listed);

        // Index 0 is this call's request, because start cleared the records.
        assertEquals("GET", server.methods.get(0));
        assertEquals("game-accounts", server.names.get(0));
        assertEquals("tok-1", server.tokens.get(0));
        // The failure message is passed so that a failed fetch explains itself.
        assertTrue(result.message(), result.success());
        AccountsModel accounts = result.data();
        assertEquals(3, accounts.size());
        AccountsModel.AccountEntity first = accounts.get(0);
        assertTrue(first.isEnabled());
        assertEquals("one", first.getAlias());
        assertEquals(1, first.getRoles().size());
        assertEquals("hero", first.getRoles().get(0).getNick());
        // A flag is set by 1 (or "1") only: "default": true is not 1.
        assertFalse(accounts.get(1).isEnabled());
        assertTrue(accounts.get(1).isRegistered());
        assertTrue(accounts.get(2).isEnabled());
        assertFalse(accounts.get(2).isDefault());
        // Only a2 has "default": 1, so it is the default account.
        assertEquals("a2", accounts.containDefaultAccountEntity().getAccount());
        // The latest login wins; of equal times the earlier entry stays.
        assertEquals("a2", accounts.findLastLoginEntity().getAccount());

        // A refused token gives no list.
        answer = "{\"code\":100401,\"message\":\"token expired\"}";
        // Cleared so that await waits for the second result instead of returning the first at
        // once.
        listed.set(null);
        new LoginModel().fetchGameAccounts("tok-2", listed::set);
        result = TestBackend.await(listed);
        assertFalse(result.success());
        // The server's code comes back unchanged here, unlike the login's mapping to 3.
        assertEquals(100401, result.code());
        assertEquals("token expired", result.message());
    }
}
