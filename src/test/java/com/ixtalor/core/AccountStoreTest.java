package com.ixtalor.core;

import com.ixtalor.SdkTestCase;
import com.ixtalor.sdk.data.db.AccountHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.LoginRecord;
import com.ixtalor.sdk.ui.auth.AuthType;
import com.ixtalor.stubs.AccountApi;
import com.ixtalor.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account store as the login, menu and logout code use it: the signed-in account with its
 * token, the login history that the login screens list, and the small account.
 */
public class AccountStoreTest extends SdkTestCase {
    private AccountHelper store;

    @Before
    public void openStore() {
        // Login screens run in a registered SDK.
        register();
        store = AccountHelper.getDefault();
    }

    @Test
    public void savedLoginGivesItsAccountAndTokenAndTheNextLoginReplacesIt() throws Exception {
        Account first = logIn("player01", AuthType.ACCOUNT);
        assertEquals(first.getToken(), store.getToken());
        assertEquals("player01", store.getUsername());

        Account second = logIn("player02", AuthType.ACCOUNT);
        assertEquals(second.getToken(), store.getToken());
        assertEquals("player02", store.getUsername());
    }

    @Test
    public void loginHistoryIsNewestFirstByTypeAndLosesADeletedEntry() throws Exception {
        logIn("player01", AuthType.ACCOUNT);
        logIn("13800138000", AuthType.MOBILE);
        logIn("player02", AuthType.QUICK);

        assertEquals(Arrays.asList("player02", "13800138000", "player01"), accounts(store.getLoginRecord()));
        assertEquals(Arrays.asList("13800138000"), accounts(store.findLoginRecordByType(AuthType.MOBILE)));
        store.deleteRecordsById(store.getLoginRecord().get(2).getId());
        assertEquals(Arrays.asList("player02", "13800138000"), accounts(store.getLoginRecord()));
    }

    @Test
    public void logoutClearsTheAccountAndTheSmallAccountButKeepsTheHistory() throws Exception {
        signIn();
        assertTrue(store.isAuthToken());
        assertNotNull(store.getSecondaryAccount());

        // What AuthFactory.logout does.
        store.clearAccount();
        store.clearSecondaryAccount();
        assertNull(store.getAccount());
        assertEquals("", store.getToken());
        assertNull(store.getSecondaryAccount());
        assertEquals(Arrays.asList("player01"), accounts(store.getLoginRecord()));
    }

    /**
     * What a login screen does with the server's answer: Account.format, then save, whose callback
     * must say true before the screen reports the login to the game.
     */
    private Account logIn(String name, AuthType type) throws Exception {
        AccountApi.User user = server.accounts().addUser(name, "abc12345");
        server.accounts().issueToken(user);
        Account account = Account.format(StubServer.ok(user.loginData())).getData();
        AtomicBoolean saved = new AtomicBoolean();
        store.save(account, name, type, saved::set);
        waitFor("the login saved", saved::get);
        // The history is ordered by the login's millisecond: the next login comes later.
        long savedAt = System.currentTimeMillis();
        while (System.currentTimeMillis() == savedAt) {
            Thread.yield();
        }
        return account;
    }

    private static List<String> accounts(List<LoginRecord> records) {
        List<String> accounts = new ArrayList<>();
        for (LoginRecord record : records) {
            accounts.add(record.getAccount());
        }
        return accounts;
    }
}
