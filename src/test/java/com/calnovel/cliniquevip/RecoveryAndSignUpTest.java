/*
 * Drives the password-recovery and sign-up screens end to end against LoyaltyServer. Each test
 * types into the single email-or-phone field and taps the button through send. It then checks one
 * of two outcomes: ThanksActivity is started and the screen reports RESULT_OK, or the field shows
 * an error and no screen opens at all.
 */
package com.calnovel.cliniquevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.Activity.Login.RecoveryActivity;
import com.calnovel.cliniquevip.Activity.Login.RegisterActivity;
import com.calnovel.cliniquevip.Activity.Login.ThanksActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import stub.LoyaltyServer;

public class RecoveryAndSignUpTest extends AppTestBase {

    /**
     * Takes any RecoveryActivity subclass, so RegisterActivity reuses the same form and button. It
     * returns the activity, so callers can read its field error or result code.
     */
    private Activity send(Class<? extends RecoveryActivity> screen, String emailOrPhone) {
        RecoveryActivity activity = Robolectric.buildActivity(screen).setup().get();
        ((EditText) activity.findViewById(R.id.input_register_email)).setText(emailOrPhone);
        activity.findViewById(R.id.btn_register_signup).performClick();
        // Advances the main looper's clock 1.5 seconds so that delayed posts from the click run;
        // nextStarted then also waits for a reply from a background thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return activity;
    }

    @Test
    public void memberRecoversPasswordAndIsThanked() throws Exception {
        Activity recovery = send(RecoveryActivity.class, "ana@club.example");
        Intent thanks = nextStarted();
        assertEquals(ThanksActivity.class.getName(), thanks.getComponent().getClassName());
        // The result is set on the recovery screen itself, independent of what the thanks screen
        // later shows.
        assertEquals(Activity.RESULT_OK, shadowOf(recovery).getResultCode());

        // Built from the started intent, so the Titulo and Mensaje extras that the recovery screen
        // put there decide the title and message checked below.
        ThanksActivity shown = Robolectric.buildActivity(ThanksActivity.class, thanks).setup().get();
        assertEquals(app.getString(R.string.title_recovery), ((TextView) shown.findViewById(R.id.thanks_title)).getText().toString());
        assertEquals(app.getString(R.string.thanks_email_sent), ((TextView) shown.findViewById(R.id.thanks_message)).getText().toString());
        // The button goes through onBackPressed, which starts LoginActivity in a cleared task.
        shown.findViewById(R.id.thanks_button).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void unknownOrEmptyRecoveryGetsTheFieldErrorAndStays() throws Exception {
        // An address the server does not know and an empty field must both fail the same way.
        for (String input : new String[]{"nobody@club.example", ""}) {
            Activity recovery = send(RecoveryActivity.class, input);
            assertNotNull(((EditText) recovery.findViewById(R.id.input_register_email)).getError());
            // null means nothing was started within nextStarted's three-second wait.
            assertNull(nextStarted());
        }
    }

    @Test
    public void newEmailSignsUpAndIsThanked() throws Exception {
        send(RegisterActivity.class, "nuevo@club.example");
        assertEquals(ThanksActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Checks the server side too: the new email now exists as a member.
        assertNotNull(LoyaltyServer.member("nuevo@club.example"));
    }

    @Test
    public void memberEmailCannotSignUpAgain() throws Exception {
        // This email already belongs to a member on the server, so registering it must end with a
        // field error.
        Activity register = send(RegisterActivity.class, "luis@club.example");
        assertNotNull(((EditText) register.findViewById(R.id.input_register_email)).getError());
        assertNull(nextStarted());
    }
}
