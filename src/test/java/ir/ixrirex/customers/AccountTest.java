/*
 * Drives the account screens through their views against the test server: helpers find views in
 * the current activity act, click and type, idle the main looper after each action, and read the
 * fragment in container, the drawer's login/logout item, the latest toast and the stored
 * preferences. register leaves a registration waiting for its code with the countdown thread
 * captured, and each test that calls it also calls endCountdown so the thread ends and its
 * failures are checked. Tests that switch activity reassign act, and container when the form sits
 * in another view.
 */
package ir.ixrirex.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ir.ixrirex.customers.activities.BuyActivity;
import ir.ixrirex.customers.activities.ForgetPassActivity;
import ir.ixrirex.customers.activities.MainActivity;
import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.fragments.LoginFragment;
import ir.ixrirex.customers.fragments.registrationFragment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, forgot password, log out and auto-login. */
public class AccountTest extends ServerTestBase {
    /**
     * P prefixes every preference key the app writes; MOBILE is free to register, unlike the
     * number the login tests use, which the server already holds as an account.
     */
    static final String P = "ir.ixrirex.customers.", MOBILE = "09123456789", PASS = "mypass12",
            SARA = "سارا محمدی";

    /**
     * The activity every view helper looks in; tests that open another screen assign it.
     */
    AppCompatActivity act;
    Thread timer;
    /**
     * Filled by the countdown thread's uncaught-exception handler; endCountdown expects it to be
     * empty.
     */
    final List<Throwable> timerFailures = new ArrayList<>();
    /**
     * Id of the view that holds the login and registration forms; the BuyActivity test switches it
     * to R.id.frmRoot.
     */
    int container = R.id.content;

    MainActivity startMain() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup only runs the lifecycle; idling lets work posted during startup run before the
        // test reads any view.
        idle();
        return (MainActivity) act;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View v(int id) {
        return act.findViewById(id);
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /**
     * performClick returns false when no listener handled the click, so a missing listener fails
     * here instead of at a later assertion.
     */
    void click(int id) {
        assertTrue(v(id).performClick());
        idle();
    }

    /**
     * Focus is taken first so each field gets a focus change, as a user's tap would give it.
     */
    void type(int id, String s) {
        v(id).requestFocus();
        ((EditText) v(id)).setText(s);
    }

    Fragment frag() {
        return act.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * The same drawer item logs out a stored user or, with none stored, opens the login form, as
     * the tests below show.
     */
    void drawerLogout() {
        ((NavigationView) v(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        idle();
    }

    String drawerItem() {
        return ((NavigationView) v(R.id.nav_view)).getMenu().findItem(R.id.nav_logout).getTitle().toString();
    }

    /**
     * Trimmed before comparison; null until a toast has been shown.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().trim();
    }

    /**
     * Gives an empty string for a key never stored, so equality checks need no null guard.
     */
    static String stored(String key) {
        return Ap.prefs.getString(P + key, "");
    }

    void fill(String name, String mobile, String pass, String email) {
        type(R.id.edtTxtNameRegister, name);
        type(R.id.edtTxtPhoneRegister, mobile);
        type(R.id.edtTxtPassRegister, pass);
        type(R.id.edtTxtEmailRegister, email);
        // Focus moves back to the name field, so the e-mail field, typed last, also loses focus
        // before submit, like the three fields before it.
        v(R.id.edtTxtNameRegister).requestFocus();
    }

    void login(String mobile, String pass) {
        type(R.id.edt_phone_login, mobile);
        type(R.id.edt_pass_login, pass);
        click(R.id.btn_login);
    }

    /** From the drawer's login form to a sent registration, until the code panel has slid in. */
    void register() throws Exception {
        // Called with no user stored, so the item opens the login form, whose button leads on to
        // registration.
        drawerLogout();
        click(R.id.brn_registration);
        assertTrue(frag() instanceof registrationFragment);
        fill("نگار", MOBILE, PASS, "negar@example.com");
        click(R.id.btnSubmitRegister);
        // Waits until the code panel is both visible and fully faded in, so the views read
        // afterwards are in their final state.
        waitFor(() -> v(R.id.llConfirm).getVisibility() == View.VISIBLE && v(R.id.llConfirm).getAlpha() == 1f);
        assertEquals(View.GONE, v(R.id.llRegistration).getVisibility());
        // The countdown thread is private to the fragment; reflection fetches it so the test can
        // cut its sleeps short and collect its failures.
        Field field = registrationFragment.class.getDeclaredField("timerThread");
        field.setAccessible(true);
        timer = (Thread) field.get(frag());
        timer.setUncaughtExceptionHandler((t, e) -> timerFailures.add(e));
    }

    /** Cuts the countdown's one-second sleeps short (each interrupt ends one) until it is done. */
    void endCountdown() throws Exception {
        // An interrupt can arrive between sleeps and be lost, so the loop keeps interrupting every
        // 2 ms until the thread has ended instead of counting interrupts.
        while (timer.isAlive()) {
            timer.interrupt();
            Thread.sleep(2);
        }
        // Runs the view updates the finished countdown posted to the main thread.
        idle();
        assertEquals("[]", timerFailures.toString());
    }

    @Test
    public void registrationSendsSmsCodeCountsDownOffersEmailAndTheCodeLogsIn() throws Exception {
        startMain();
        register();
        // A successful registration stores the id the server assigned, which is at least 3 with
        // the accounts this server starts with.
        assertTrue(Ap.prefs.getInt(P + "userId", -1) >= 3);
        // A visible number below 60 shows the countdown has ticked at least once; the e-mail
        // option stays hidden while it runs.
        waitFor(() -> v(R.id.txtTimer).getVisibility() == View.VISIBLE && Integer.parseInt(text(R.id.txtTimer)) < 60);
        assertEquals(View.GONE, v(R.id.llConfirmEmail).getVisibility());
        endCountdown();
        assertEquals(View.GONE, v(R.id.txtTimer).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.llConfirmEmail).getVisibility());
        assertEquals("negar@example.com", text(R.id.edtTxtEmailRegister2));
        // The e-mail text goes to standard output, so that stream is captured in UTF-8; finally
        // puts it back even when the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sent, true, "UTF-8"));
        try {
            click(R.id.btnSubmitCodeEmail);
            waitFor(() -> v(R.id.prbSubmit).getVisibility() == View.GONE);
        } finally {
            System.setOut(out);
        }
        assertTrue(sent.toString("UTF-8").contains("[cafe-service e-mail to negar@example.com] confirmation code"));
        // Sending the e-mail code shows no toast.
        assertNull(toast());

        // Appending a digit makes the code longer than the one sent, so it can never match.
        type(R.id.edtConfirmCode, server.lastCode(MOBILE) + "1");
        click(R.id.btnSubmitCodeSms);
        waitFor(() -> toast() != null);
        assertEquals(act.getString(R.string.wrongCode), toast());
        // A wrong code leaves the user logged out.
        assertEquals("ورود", drawerItem());

        // The right code logs in: the form is removed and the user's phone, name and password are
        // stored.
        type(R.id.edtConfirmCode, server.lastCode(MOBILE));
        click(R.id.btnSubmitCodeSms);
        waitFor(() -> stored("userPhone").equals(MOBILE));
        assertNull(frag());
        assertEquals("خروج", drawerItem());
        assertEquals("نگار", stored("userName"));
        assertEquals(PASS, stored("userPass"));
    }

    @Test
    public void badRegistrationFieldsAreMarkedAndARegisteredMobileIsRefused() throws Exception {
        startMain();
        drawerLogout();
        click(R.id.brn_registration);
        // Each of these values gets an error on its own field, and the hidden progress bar shows
        // no request was sent.
        fill("ab", "0912", "12345", "a@b");
        click(R.id.btnSubmitRegister);
        for (int id : new int[] {R.id.edtTxtNameRegister, R.id.edtTxtPhoneRegister, R.id.edtTxtPassRegister, R.id.edtTxtEmailRegister})
            assertNotNull(((EditText) v(id)).getError());
        assertEquals(View.GONE, v(R.id.prbSubmit).getVisibility());

        fill("نگار", "09120000001", PASS, "negar@example.com");
        click(R.id.btnSubmitRegister);
        String registered = act.getString(R.string.registered_user);
        // String.valueOf turns a missing error into "null", so the wait only ends once the
        // server's refusal has set the field's error.
        waitFor(() -> registered.equals(String.valueOf(((EditText) v(R.id.edtTxtPhoneRegister)).getError())));
        assertEquals(View.VISIBLE, v(R.id.llRegistration).getVisibility());
        // Nothing is stored for a refused registration.
        assertEquals(-1, Ap.prefs.getInt(P + "userId", -1));
    }

    @Test
    public void loginStoresTheUserWelcomesThemAndShowsTheName() throws Exception {
        startMain();
        assertEquals("ورود", drawerItem());
        drawerLogout();
        assertTrue(frag() instanceof LoginFragment);
        // This number and password are the server's active account with id 1.
        login("09120000001", "secret123");
        waitFor(() -> frag() == null);
        assertEquals(act.getString(R.string.welcomeUser, SARA), toast());
        assertEquals(SARA, text(R.id.txtUserName));
        assertEquals("خروج", drawerItem());
        assertEquals(1, Ap.prefs.getInt(P + "userId", -1));
        assertEquals("09120000001", stored("userPhone"));
        assertEquals(SARA, stored("userName"));
    }

    @Test
    public void loginStatusesWrongPasswordAndDeactivatedAccount() throws Exception {
        startMain();
        drawerLogout();
        // A wrong password keeps the form and stores no phone; the next number is a deactivated
        // account, refused with its own message.
        login("09120000001", "wrong-pass");
        waitFor(() -> toast() != null);
        assertEquals("شماره موبایل یا رمز عبور نادرست است", toast());
        assertTrue(frag() instanceof LoginFragment);
        assertEquals("", stored("userPhone"));

        login("09120000002", "secret456");
        waitFor(() -> act.getString(R.string.accountDeactivated).equals(toast()));
        assertEquals("ورود", drawerItem());
    }

    @Test
    public void unconfirmedAccountLoginShowsCodePanelAndItsCodeLogsIn() throws Exception {
        startMain();
        register();
        // The registration form's login button puts the login form in the same container.
        click(R.id.btnLogin);
        assertTrue(frag() instanceof LoginFragment);
        login(MOBILE, PASS);
        // Logging in to an account whose code was never entered shows the login form's own code
        // panel instead of reaching the main screen.
        waitFor(() -> v(R.id.ll_confirm).getVisibility() == View.VISIBLE && v(R.id.ll_confirm).getAlpha() == 1f);
        assertEquals(View.GONE, v(R.id.ll_login).getVisibility());
        // Nothing is stored until the code is accepted.
        assertEquals("", stored("userPhone"));

        type(R.id.edt_confirm_code, server.lastCode(MOBILE));
        click(R.id.btn_submit_code);
        waitFor(() -> stored("userPhone").equals(MOBILE));
        assertNull(frag());
        assertEquals("خروج", drawerItem());
        assertEquals("نگار", stored("userName"));
        endCountdown(); // the countdown outlives the form it was started in
    }

    @Test
    public void buyScreenWithoutAccountIsCoveredByTheFormUntilLoggedIn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class)
                .putExtra("cafeId", 1).putExtra("userId", 0).putExtra("cafe_name", "کافه نارنج");
        act = Robolectric.buildActivity(BuyActivity.class, intent).setup().get();
        // BuyActivity holds its forms in R.id.frmRoot; with userId 0 the registration form covers
        // the screen.
        container = R.id.frmRoot;
        idle();
        assertTrue(frag() instanceof registrationFragment);
        click(R.id.btnLogin);
        assertTrue(frag() instanceof LoginFragment);
        login("09120000001", "secret123");
        waitFor(() -> frag() == null);
        assertEquals(1, Ap.prefs.getInt(P + "userId", -1));
    }

    @Test
    public void forgotPasswordSendsForRegisteredNumberAndStaysForUnknownOne() throws Exception {
        startMain();
        drawerLogout();
        click(R.id.txt_forget_pass);
        // The tap starts ForgetPassActivity; Robolectric only records the intent, so the screen is
        // built from it here.
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(ForgetPassActivity.class.getName(), next.getComponent().getClassName());
        act = Robolectric.buildActivity(ForgetPassActivity.class, next).setup().get();

        type(R.id.edtPhoneForget, "09129999999");
        click(R.id.btnSendForget);
        waitFor(() -> toast() != null);
        assertEquals("این شماره موبایل ثبت نشده است", toast());
        // An unknown number keeps the screen open for another try.
        assertFalse(act.isFinishing());

        type(R.id.edtPhoneForget, "09120000001");
        click(R.id.btnSendForget);
        waitFor(act::isFinishing);
        assertEquals("رمز عبور جدید پیامک شد", toast());
        // The server has made a new password for the account.
        assertNotNull(server.lastPassword("09120000001"));
    }

    @Test
    public void logoutClearsTheUserAndThenTheItemOpensTheLoginForm() throws Exception {
        // Phone and password stored before start make MainActivity log in by itself; the wait
        // holds until the id is stored.
        Ap.prefs.edit().putString(P + "userPhone", "09120000001").putString(P + "userPass", "secret123").commit();
        startMain();
        waitFor(() -> Ap.prefs.getInt(P + "userId", -1) == 1);
        assertEquals("خروج", drawerItem());
        drawerLogout();
        assertEquals(act.getString(R.string.log_out), toast());
        assertEquals("ورود", drawerItem());
        // Concatenated so one assertion checks that the three stored values and the header name
        // are all empty.
        assertEquals("", stored("userPhone") + stored("userPass") + stored("userName") + text(R.id.txtUserName));
        // Logging out does not open the login form.
        assertNull(frag());
        // With no user left, the same item now opens the login form.
        drawerLogout();
        assertTrue(frag() instanceof LoginFragment);
    }

    @Test
    public void startWithStoredPhoneAndPasswordLogsInByItself() throws Exception {
        Ap.prefs.edit().putString(P + "userPhone", "09120000001").putString(P + "userPass", "secret123").commit();
        startMain();
        // The name only arrives with the server's reply, so its presence shows the automatic login
        // has finished.
        waitFor(() -> stored("userName").equals(SARA));
        assertEquals(1, Ap.prefs.getInt(P + "userId", -1));
        assertEquals("خروج", drawerItem());
    }
}
