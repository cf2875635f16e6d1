/*
 * Robolectric tests of sign-up, sign-in, sign-out, membership level and subscribing, driven
 * through the home screen's views. Each test resets the host with AppHost and starts the home
 * activity. It then fills forms with type, clicks buttons and polls with waitFor for toasts,
 * stored Prefs and screen changes. Accounts are seeded into and checked against the StubServer's
 * account map. Billing.store is a shared static that one test swaps for a paying store, so its
 * value is captured in a field and put back after every test.
 */
package com.callavia;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.callavia.app.ConfirmationActivity;
import com.callavia.app.Prefs;
import com.callavia.app.Server;
import com.callavia.app.TourHomeActivity;
import com.callavia.billing.Billing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 sign up, J17 sign in and sign out, J18 membership level, J19 membership and subscribe screens */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    TourHomeActivity home;
    /**
     * Captured when the test instance is built, before the test body can replace it, so
     * restoreStore has the original to put back.
     */
    Billing.Store unpaidStore = Billing.store;

    @Before
    public void setUp() throws Exception {
        // Must run before the home starts so the server address, device id and location fix are in
        // place.
        AppHost.setUp();
        home = HomeTest.startHome();
    }

    @After
    public void restoreStore() {
        // An @After method runs even when a test fails, so a paying store never carries over into
        // later tests.
        Billing.store = unpaidStore;
    }

    private void type(int id, String text) {
        ((EditText) home.findViewById(id)).setText(text);
    }

    private void toast(String text) throws Exception {
        // Passes once the latest toast has this exact text; a toast with the same text left over
        // from an earlier step would pass as well.
        AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** fills the sign-up form from the register screen and sends it */
    private void signUp(String user, String password, String confirm) throws Exception {
        // The first call switches the register screen to the sign-up form; later calls in the same
        // test find Join already present and only refill the fields.
        if (home.findViewById(R.id.btJoin) == null) {
            home.findViewById(R.id.btSignUp).performClick();
            AppHost.waitFor(() -> home.findViewById(R.id.btJoin) != null);
        }
        type(R.id.editUsername, user);
        // The email is built from the username, so every random name gets its own address.
        type(R.id.editEmail, user + "@mail.example");
        type(R.id.editFirstName, "Ann");
        type(R.id.editLastName, "Walker");
        type(R.id.editPassword, password);
        type(R.id.editConfirmPassword, confirm);
        home.findViewById(R.id.btJoin).performClick();
    }

    private Prefs prefs() {
        return new Prefs(home);
    }

    @Test
    public void signUpMakesTheAccountSignsInAndConfirms() throws Exception {
        // A random suffix keeps the name unique, because the server and its accounts are kept in a
        // static and shared by all tests in the process.
        String user = "ann" + UUID.randomUUID().toString().substring(0, 6);
        // Spaces, an ampersand and an equals sign in the password check that it reaches the server
        // unchanged, as the assertion below reads it back.
        signUp(user, "rock & roll=1", "rock & roll=1");
        toast("Sign Up Complete");
        assertEquals("rock & roll=1", AppHost.server().accounts.get(user).getString("password"));
        AppHost.waitFor(() -> prefs().UserToken != null);
        AppHost.waitFor(() -> {
            // peekNextStartedActivity leaves the intent queued, so repeated polling does not use
            // it up.
            android.content.Intent next = shadowOf(home).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ConfirmationActivity.class.getName());
        });
        assertEquals("Logout", ((Button) home.findViewById(R.id.btSignUpOut)).getText().toString());
    }

    @Test
    public void signUpChecksItsFieldsAndRefusesATakenName() throws Exception {
        // The cases run in order on one form: empty name, mismatched confirmation, a name already
        // taken, then an unreachable server.
        signUp("", "secret1", "secret1");
        toast("Username is required");
        signUp("bob", "secret1", "other");
        toast("Passwords do not match");
        String user = "bob" + UUID.randomUUID().toString().substring(0, 6);
        // Seeding the name on the server makes the sign-up below hit the taken-name answer.
        AppHost.server().accounts.put(user, new org.json.JSONObject().put("id", "1").put("token", "t").put("password", "x"));
        signUp(user, "secret1", "secret1");
        toast("The user name " + user + " is already taken.");
        // A refused sign-up stores no token.
        assertNull(prefs().UserToken);
        // a server that cannot be reached fails the sign-up
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        Server.setServerAddress("http://127.0.0.1:" + closed.getLocalPort());
        signUp(user + "x", "secret1", "secret1");
        toast("Sign Up failed");
    }

    private void signIn(String user, String password) throws Exception {
        home.findViewById(R.id.btSignIn).performClick();
        // The sign-in form is recognised as a username field without the sign-up form's Join
        // button.
        AppHost.waitFor(() -> home.findViewById(R.id.editUsername) != null && home.findViewById(R.id.btJoin) == null);
        type(R.id.editUsername, user);
        type(R.id.editPassword, password);
        home.findViewById(R.id.btSignIn).performClick();
    }

    @Test
    public void signInRefusesAWrongPasswordThenSignsInAndOut() throws Exception {
        // An account with paid false is expected to come back as a member, as the level check
        // below shows.
        AppHost.server().accounts.put("carol", new org.json.JSONObject().put("id", "77").put("token", "tok77").put("password", "right").put("email", "c@mail.example").put("paid", false));
        signIn("carol", "wrong");
        toast("Wrong user name or password.");
        assertNull(prefs().UserToken);
        // The form stays after a wrong password, so only the password is retyped before the second
        // click.
        type(R.id.editPassword, "right");
        home.findViewById(R.id.btSignIn).performClick();
        AppHost.waitFor(() -> "tok77".equals(prefs().UserToken));
        AppHost.waitFor(() -> "Logout".equals(((Button) home.findViewById(R.id.btSignUpOut)).getText().toString()));
        // the membership check that follows a sign-in has answered
        AppHost.waitFor(() -> prefs().UserLevel == Prefs.USER_LEVEL_MEMBER);
        home.findViewById(R.id.btSignUpOut).performClick();
        toast("Signed Out");
        assertNull(prefs().UserToken);
        // After sign-out the register fragment is shown again.
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("register").isVisible());
    }

    @Test
    public void membershipLevelComesFromTheServer() throws Exception {
        // paid true is expected to yield the subscriber level.
        AppHost.server().accounts.put("dave", new org.json.JSONObject().put("id", "88").put("token", "tok88").put("password", "pw").put("email", "d@mail.example").put("paid", true));
        signIn("dave", "pw");
        AppHost.waitFor(() -> prefs().UserLevel == Prefs.USER_LEVEL_SUBSCRIBER);
    }

    @Test
    public void subscribeUnpaidSaysBillingIsNotSupportedAndPaidIsRecorded() throws Exception {
        AppHost.server().accounts.put("erin", new org.json.JSONObject().put("id", "99").put("token", "tok99").put("password", "pw").put("email", "e@mail.example").put("paid", false));
        signIn("erin", "pw");
        AppHost.waitFor(() -> prefs().UserLevel == Prefs.USER_LEVEL_MEMBER);
        // Three clicks lead to the purchase: the drawer's Subscribe, then the membership page's,
        // then the options page's; each lookup is scoped to a container because more than one view
        // shares the btSubscribe id.
        home.findViewById(R.id.left_drawer).findViewById(R.id.btSubscribe).performClick();
        AppHost.waitFor(() -> home.findViewById(R.id.ivMembership) != null);
        home.findViewById(R.id.fragment_container).findViewById(R.id.btSubscribe).performClick();
        AppHost.waitFor(() -> home.findViewById(R.id.rgSubscribeOption) != null);
        // fragment_container is reached through the root view of the options radio group.
        home.findViewById(R.id.rgSubscribeOption).getRootView().findViewById(R.id.fragment_container).findViewById(R.id.btSubscribe).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the default store the purchase is refused and the level stays at member.
        assertEquals("Billing not supported", shadowOf(dialog).getTitle().toString());
        assertEquals(Prefs.USER_LEVEL_MEMBER, prefs().UserLevel);
        // a paid store, as only a test may set it
        Billing.store = (activity, sku, listener) -> listener.onPurchaseFinished(true, sku);
        home.findViewById(R.id.fragment_container).findViewById(R.id.btSubscribe).performClick();
        AppHost.waitFor(() -> prefs().UserLevel == Prefs.USER_LEVEL_SUBSCRIBER);
        // The purchase is also recorded on the server account.
        assertTrue(AppHost.server().accounts.get("erin").getBoolean("paid"));
    }
}
