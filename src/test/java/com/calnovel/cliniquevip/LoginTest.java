/*
 * Drives the login screen in Robolectric against the LoyaltyServer that AppTestBase starts. Each
 * test fills the e-mail and password fields, clicks login and advances the main looper, then
 * checks which screen starts next and what the app wrote to its preference files. Success is read
 * from the Userdata, Perms, Address and Memberships entries and from MainActivity starting.
 * Failure is read from the error dialog, an empty Userdata and no started screen. Network loss
 * comes from AppTestBase.network, and the Facebook path is reached by calling the screen's private
 * handler through reflection.
 */
package com.calnovel.cliniquevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.Activity.Login.RecoveryActivity;
import com.calnovel.cliniquevip.Activity.Login.RegisterActivity;
import com.calnovel.cliniquevip.Activity.Main.MainActivity;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;

public class LoginTest extends AppTestBase {

    /**
     * Starts each screen with push already set to on, unlike allowNotificationsDialogSetsPush,
     * which builds the screen without it to get the notifications question.
     */
    private LoginActivity open() {
        put("push", "push", "on");
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void login(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.input_email)).setText(user);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Advances the main looper by 1.5 seconds of virtual time, so work the click posted,
        // including delayed steps, has run before the test reads dialogs or preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /**
     * True only for a showing dialog that has an OK button but no alertTxtVw view; the
     * notifications question has alertTxtVw, so this tells an error dialog apart from that
     * question.
     */
    private boolean errorDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_button_ok) != null
                && dialog.findViewById(R.id.alertTxtVw) == null;
    }

    @Test
    public void memberLogsInAndHomeOpens() throws Exception {
        LoginActivity login = open();
        login(login, "ana@club.example", "secret1");
        // nextStarted waits up to three seconds for the next screen of the app and skips intents
        // that have no component.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(get("Userdata", "Userdata").contains("ana@club.example"));
        // The stored permissions must include the lnr-home entry.
        assertTrue(get("Perms", "Perms").contains("lnr-home"));
        assertNotNull(get("Address", "Address"));
        assertNotNull(get("Memberships", "Memberships"));
    }

    @Test
    public void phoneLogsInToo() throws Exception {
        // A phone number also works as the login name; the check uses the e-mail of the member the
        // server links to that number.
        login(open(), "611222333", "clave22");
        assertTrue(get("Userdata", "Userdata").contains("luis@club.example"));
    }

    @Test
    public void badInputGetsFieldErrors() {
        LoginActivity login = open();
        // An empty e-mail and a three-character password both get field errors from a single
        // click.
        login(login, "", "abc");
        assertNotNull(((EditText) login.findViewById(R.id.input_email)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.input_password)).getError());
        // Each attempt uses a new screen, so an error left by the previous attempt can't satisfy
        // the next assertion.
        login = open();
        login(login, "not an email", "secret1");
        assertNotNull(((EditText) login.findViewById(R.id.input_email)).getError());
        login = open();
        // The password is 31 characters long and is refused, so the check has an upper length
        // limit as well as a lower one.
        login(login, "ana@club.example", "0123456789012345678901234567890");
        assertNotNull(((EditText) login.findViewById(R.id.input_password)).getError());
        // None of the three attempts stores a session.
        assertNull(get("Userdata", "Userdata"));
    }

    @Test
    public void refusedLoginShowsTheErrorDialogAndStoresNoSession() throws Exception {
        login(open(), "ana@club.example", "wrong1");
        assertTrue(errorDialogShown());
        // A second account, whose login the server refuses even with its own password.
        login(open(), "baja@club.example", "baja333");
        assertTrue(errorDialogShown());
        assertNull(get("Userdata", "Userdata"));
        // Null here means no screen of the app started within nextStarted's wait.
        assertNull(nextStarted());
    }

    @Test
    public void rememberMeFillsTheFieldsNextTime() {
        LoginActivity login = open();
        ((CheckBox) login.findViewById(R.id.checkBox_remember)).setChecked(true);
        login(login, "ana@club.example", "secret1");
        // A new screen reads the remembered values back into both fields.
        login = open();
        assertEquals("ana@club.example", ((EditText) login.findViewById(R.id.input_email)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.input_password)).getText().toString());

        ((CheckBox) login.findViewById(R.id.checkBox_remember)).setChecked(false);
        // Unchecking the box on the second screen, with no login after it, is enough for the next
        // screen to show an empty e-mail field.
        login = open();
        assertEquals("", ((EditText) login.findViewById(R.id.input_email)).getText().toString());
    }

    @Test
    public void allowNotificationsDialogSetsPush() {
        // Built without any push preference, the screen asks whether to allow notifications.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.allowNotifications), ((TextView) dialog.findViewById(R.id.alertTxtVw)).getText().toString());
        dialog.findViewById(R.id.dialog_button_yes).performClick();
        assertEquals("on", get("push", "push"));

        // With push at nop the question is asked again, and Cancel leaves nop unchanged.
        put("push", "push", "nop");
        Robolectric.buildActivity(LoginActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
        assertEquals("nop", get("push", "push"));
    }

    @Test
    public void offlineTheButtonsShowTheNetworkDialog() {
        LoginActivity login = open();
        network(false);
        // Going offline after the screen opened shows the screen's network dialog; dismissing it
        // makes the dialog the click opens the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        login.findViewById(R.id.btn_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is read as the first child of the layout that holds the OK button.
        assertEquals(app.getString(R.string.network_lost), ((TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.dialog_button_ok).getParent()).getChildAt(0)).getText().toString());
        // No user is saved while offline.
        assertNull(get("Usuario", "Usuario"));
    }

    @Test
    public void recoveryAndSignUpLinksOpenTheirScreens() throws Exception {
        LoginActivity login = open();
        login.findViewById(R.id.link_recover_pass).performClick();
        assertEquals(RecoveryActivity.class.getName(), nextStarted().getComponent().getClassName());
        login.findViewById(R.id.btn_signup).performClick();
        Intent signUp = nextStarted();
        assertEquals(RegisterActivity.class.getName(), signUp.getComponent().getClassName());
        // A finished sign-up closes the login screen, as written.
        shadowOf(login).receiveResult(signUp, android.app.Activity.RESULT_OK, null);
        // The sign-up result is delivered as RESULT_OK with no data.
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookLoginHandsTheTokenAndEmailToTheServer() throws Exception {
        LoginActivity login = open();
        LoginButton button = login.findViewById(R.id.login_button);
        // The Facebook button must request the email permission.
        assertTrue(button.getPermissions().contains("email"));
        // The private facebookLoginProcess(String, JSONObject) is called directly with a token and
        // a profile, which skips the SDK's login dialog and Graph request.
        Method process = LoginActivity.class.getDeclaredMethod("facebookLoginProcess", String.class, JSONObject.class);
        process.setAccessible(true);
        // An e-mail that is no member: the server refuses it and the app shows its Facebook error.
        process.invoke(login, "fb-token", new JSONObject().put("id", "98").put("first_name", "X").put("last_name", "Y").put("email", "nadie@bars.example"));
        // The refused e-mail leaves the screen open, shows the facebook_login_error text and
        // stores nothing.
        assertTrue(errorDialogShown() && !login.isFinishing());
        ViewGroup dialogContent = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).getParent();
        assertEquals(login.getString(R.string.facebook_login_error), ((TextView) dialogContent.getChildAt(0)).getText().toString());
        assertNull(get("Userdata", "Userdata"));
        assertNull(nextStarted());
        // What the SDK's Graph request hands the app after Facebook's own login dialog.
        JSONObject me = new JSONObject().put("id", "1234").put("first_name", "Luis").put("last_name", "Martin").put("email", "luis@club.example");
        process.invoke(login, "fb-token", me);
        // A profile whose e-mail belongs to a member logs that member in and opens MainActivity
        // with a non-empty permission list.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(get("Userdata", "Userdata").contains("luis@club.example"));
        assertFalse(get("Perms", "Perms").isEmpty());
    }
}
