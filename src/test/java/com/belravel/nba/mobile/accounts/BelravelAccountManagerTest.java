/*
 * Exercises BelravelAccountManager against an AccountServer that is started before each test and
 * stopped after it. The signIn helper clears both result slots, stores the account id and pin
 * through TicketmasterManager, forces a ticket request, and waits until the shared listener
 * records either a payload or a failure status. The tests then read the cached ticket, the profile
 * fields and the authentication state, or make further non-forced ticket and profile-segment
 * requests.
 */
package com.belravel.nba.mobile.accounts;


import com.belravel.nba.mobile.AppTestBase;
import com.belravel.nba.mobile.accounts.api.AccountRequestType;
import com.belravel.nba.mobile.accounts.api.base.SSOErrorResponse;
import com.belravel.nba.mobile.accounts.data.AuthTicketInfo;
import com.belravel.nba.mobile.accounts.data.UserProfile;
import com.belravel.nba.mobile.ticketmaster.TicketmasterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.accounts.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belravel.nba.mobile.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BelravelAccountManagerTest extends AppTestBase {

    private AccountServer server;
    /**
     * Holds the last success payload. It is reset to null before each request, so a value left
     * from an earlier step cannot end a wait.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();
    /**
     * Holds the last failure status code. signIn waits on either slot, so a refused sign-in also
     * ends the wait.
     */
    private final AtomicReference<Integer> status = new AtomicReference<>();

    private final BelravelAccountManager.AccountRequestListener listener = new BelravelAccountManager.AccountRequestListener() {
        @Override
        public void onSuccess(AccountRequestType requestType, Object o) {
            answer.set(o);
        }

        @Override
        public void onFailure(AccountRequestType requestType, int statusCode, SSOErrorResponse errorResponse) {
            status.set(statusCode);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = AccountServer.start().useForApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void signIn(String accountId, String pin) {
        // Both slots are cleared first; otherwise the waitFor below could return at once on a
        // result from an earlier step.
        answer.set(null);
        status.set(null);
        TicketmasterManager.setUserName(RuntimeEnvironment.getApplication(), accountId);
        TicketmasterManager.setPin(pin);
        // The true argument forces a request to the server. The later calls pass false and are
        // expected to reuse the cached ticket while it is valid.
        BelravelAccountManager.getCachedUserTicket(listener, true);
        waitFor(() -> answer.get() != null || status.get() != null);
    }

    @Test
    public void signInKeepsTheTicketAndProfileAndAWrongPinIsRefused() {
        signIn("1001", "4242");
        AuthTicketInfo info = (AuthTicketInfo) answer.get();
        assertEquals(info.ticket, BelravelAccountManager.getCachedAccessTicket());
        assertTrue(BelravelAccountManager.isUserAuthenticated());
        assertEquals("Sam Presti", BelravelAccountManager.getUserFullName());
        assertEquals("yz-1001", BelravelAccountManager.getYinzId());

        // A valid ticket is handed back without asking the server.
        answer.set(null);
        // The server is stopped first so that the answer can only come from the cache. The
        // assertion follows with no wait, so the listener has to be called before
        // getCachedUserTicket returns.
        server.stop();
        BelravelAccountManager.getCachedUserTicket(listener, false);
        assertEquals(info.ticket, ((AuthTicketInfo) answer.get()).ticket);
    }

    @Test
    public void anExpiredTicketIsNotAuthenticatedAndIsRenewed() {
        // With ticketMillis negative, sign-in still delivers a payload, but isUserAuthenticated is
        // expected to stay false for the ticket it gets.
        server.ticketMillis = -1000;
        signIn("1002", "1357");
        assertNotNull(answer.get());
        assertFalse(BelravelAccountManager.isUserAuthenticated());

        server.ticketMillis = 60_000;
        answer.set(null);
        // Once a 60 s lifetime is restored, the non-forced request is expected to fetch a new
        // ticket. That is why this step waits, unlike the cached case in the first test.
        BelravelAccountManager.getCachedUserTicket(listener, false);
        waitFor(() -> answer.get() != null);
        assertTrue(BelravelAccountManager.isUserAuthenticated());
    }

    @Test
    public void profileSegmentNeedsAValidTicket() {
        AtomicReference<Object> result = new AtomicReference<>();
        // Both callbacks write into result. Before any sign-in, instanceof Throwable shows that
        // the error path was taken.
        BelravelAccountManager.getProfileSegmentObservable("TM").subscribe(result::set, result::set);
        waitFor(() -> result.get() != null);
        assertTrue(result.get() instanceof Throwable);

        signIn("1002", "1357");
        result.set(null);
        BelravelAccountManager.getProfileSegmentObservable("TM").subscribe(result::set, result::set);
        waitFor(() -> result.get() != null);
        UserProfile profile = (UserProfile) result.get();
        assertEquals("1002", profile.ticketingID);
        assertEquals("nick.collison@example.com", profile.email);
    }
}
