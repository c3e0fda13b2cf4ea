/*
 * Tests the account area after login. It covers the account screen and its points card, renewal of
 * an unknown token with the stored password, and the personal data. It also covers settings,
 * password change, contact and the web pages, including the about-program menu screen. Results are
 * read from text views, preference files, LoyaltyServer's member records and the URLs the shadow
 * WebView last loaded. Several tests call LoyaltyServer.reset after login, which makes the stored
 * token unknown so a screen must log in again; overwriting the saved password first makes that
 * second login fail.
 */
package com.calnovel.cliniquevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnovel.cliniquevip.Activity.Main.MainActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.HistorialActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.MyPointsActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.WebshoppingActivityMenu;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.AboutProgramActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.AboutProgramActivity_menu;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.ChangePasswordActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.ContactActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.ContactFormActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.FAQActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.MyAccountActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.PersonalInformationActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.PrivacyPolicyActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.SettingsActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.TermsConditionsActivity;
import com.calnovel.cliniquevip.Activity.maps.StoresActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stub.LoyaltyServer;

public class MyAccountTest extends AppTestBase {
    /**
     * Prefixes of the info and FAQ links the web screens load. Checks use startsWith because the
     * app adds more parameters, as the &customer_token= check at the end shows.
     */
    private static final String INFO = "https://api.example/apirest/mobile/customer/oauth.php?action=getinfolink&appcode=clubvip01";
    private static final String FAQ = "https://api.example/apirest/mobile/customer/oauth.php?action=getfaqlink&appcode=clubvip01";

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String started() throws InterruptedException {
        // Throws a NullPointerException when nothing starts, which fails the test.
        return nextStarted().getComponent().getClassName();
    }

    private String loaded(Activity activity) {
        // The URL the screen's WebView last loaded, or null if it loaded none.
        return shadowOf((WebView) activity.findViewById(R.id.id_web_view)).getLastLoadedUrl();
    }

    private View pointsCard(MyAccountActivity account) throws InterruptedException {
        // The points list fills asynchronously.
        ListView list = account.findViewById(R.id.content_list_points);
        // The card the list itself shows, once its levels are drawn.
        assertTrue(await(() -> list.getChildCount() > 0
                && "Platino".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.textViewMembresia3)).getText())));
        // await polls for up to five seconds until the first child exists and its
        // textViewMembresia3 reads Platino. The card is then taken from the list's own children,
        // not from a fresh adapter view.
        return list.getChildAt(0);
    }

    @Test
    public void myAccountShowsTheMemberHerPointsAndOpensItsRows() throws Exception {
        loggedIn();
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        assertEquals("ana@club.example", text(account, R.id.id_text_emailaccount));
        assertTrue(text(account, R.id.id_text_nameaccount).startsWith("Ana Garcia Lopez"));
        assertEquals(View.VISIBLE, account.findViewById(R.id.image_avatar_profile_circle).getVisibility());
        View card = pointsCard(account);
        // A total of 2750 points and tier level 3 come from the server's record for the member.
        assertEquals("2750", ((TextView) card.findViewById(R.id.id_points_total)).getText().toString());
        assertEquals("3", ((TextView) card.findViewById(R.id.tier_level)).getText().toString());
        // card's parent is the list itself; rebinding its first row while the tier bar still
        // animates must not throw.
        rebindWhileAnimating((ListView) card.getParent());

        int[] rows = {R.id.id_personal_information, R.id.id_settings, R.id.id_terms_contactus, R.id.id_about_the_program};
        Class<?>[] screens = {PersonalInformationActivity.class, SettingsActivity.class, ContactActivity.class, AboutProgramActivity.class};
        // Rows and screens are paired by index.
        for (int i = 0; i < rows.length; i++) {
            account.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), started());
        }
    }

    @Test
    public void myAccountOfflineShowsTheCachedPointsAndAfterAnUnknownTokenLoadsItsOwn() throws Exception {
        loggedIn();
        LoyaltyServer.reset();
        // The first account screen after the reset has to log in again and still draws its card,
        // which it stores.
        pointsCard(Robolectric.buildActivity(MyAccountActivity.class).setup().get());
        network(false);
        // Built offline, the second screen still reaches the Platino card and shows 2750 from what
        // was stored, along with a dialog.
        View card = pointsCard(Robolectric.buildActivity(MyAccountActivity.class).setup().get());
        assertEquals("2750", ((TextView) card.findViewById(R.id.id_points_total)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anUnknownTokenIsRenewedWithAStoredPasswordOfAnyCharacters() throws Exception {
        loggedIn();
        for (Class<? extends Activity> screen : List.of(MyAccountActivity.class, AboutProgramActivity_menu.class)) {
            LoyaltyServer.reset();
            // Editing the record LoyaltyServer.member returns changes the password the server
            // checks. The value holds &, =, a space, + and %, which would change meaning inside a
            // form-encoded query unless encoded.
            LoyaltyServer.member("ana@club.example").addProperty("password", "s&c=1 +%");
            // The saved password matches the server's, so Userdata can only change if the renewed
            // login sends those characters intact.
            put("Password", "Password", "s&c=1 +%");
            String before = get("Userdata", "Userdata");
            Activity opened = Robolectric.buildActivity(screen).setup().get();
            // Only the account screen has a points card to wait for; the menu screen is checked
            // without waiting.
            if (opened instanceof MyAccountActivity) {
                pointsCard((MyAccountActivity) opened);
            }
            assertNotEquals(before, get("Userdata", "Userdata"));
        }
    }

    @Test
    public void aRefusedReLoginAfterAnUnknownTokenEndsOnEveryScreen() throws Exception {
        loggedIn();
        LoyaltyServer.reset();
        // The saved password no longer matches the server's, so the re-login each screen attempts
        // is refused.
        put("Password", "Password", "changed1");
        String before = get("Userdata", "Userdata");
        // mMap is a static field of StoresActivity. Clearing it lets await below see the stores
        // screen set it again.
        StoresActivity.mMap = null;
        for (Class<? extends Activity> screen : List.of(MainActivity.class, MyAccountActivity.class, MyPointsActivity.class,
                HistorialActivity.class, StoresActivity.class, AboutProgramActivity_menu.class, WebshoppingActivityMenu.class)) {
            // A refused re-login leaves every one of these screens open.
            assertFalse(Robolectric.buildActivity(screen).setup().get().isFinishing());
        }
        // await gives up after five seconds.
        assertTrue(await(() -> StoresActivity.mMap != null));
        // Userdata is unchanged, so no refused login stored a new session.
        assertEquals(before, get("Userdata", "Userdata"));
    }

    @Test
    public void personalInformationShowsTheStoredProfile() throws Exception {
        // Adding a state to the member's address before login puts it into the stored profile,
        // where it fills persona_input_country_old.
        LoyaltyServer.member("ana@club.example").getAsJsonObject("address").addProperty("state", "Comunidad de Madrid");
        loggedIn();
        PersonalInformationActivity info = Robolectric.buildActivity(PersonalInformationActivity.class).setup().get();
        assertEquals("ANA", text(info, R.id.persona_input_name));
        // The birthday shows day, month name and year, with two spaces on each side of the month.
        assertEquals("17  May  1990", text(info, R.id.persona_input_birthday));
        assertEquals("600111222", text(info, R.id.persona_input_phone));
        assertEquals("Calle Mayor 10", text(info, R.id.persona_input_address));
        assertEquals("28013", text(info, R.id.persona_input_zipcode));
        assertEquals("Comunidad de Madrid", text(info, R.id.persona_input_country_old));

        // A second member logged in over the first replaces the stored profile; that member's
        // profile gives an empty birthday text.
        startAsReturningMember("luis@club.example", "clave22");
        info = Robolectric.buildActivity(PersonalInformationActivity.class).setup().get();
        assertEquals("", text(info, R.id.persona_input_birthday));
    }

    @Test
    public void settingsStorePushAndLocationAndOpenChangePassword() throws Exception {
        loggedIn();
        put("push", "push", "nop");
        // The push box starts unchecked because of the stored nop.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox push = settings.findViewById(R.id.checkBox_push);
        assertTrue(!push.isChecked());
        push.setChecked(true);
        // Each change of the box is written at once, as on or nop.
        assertEquals("on", get("push", "push"));
        push.setChecked(false);
        assertEquals("nop", get("push", "push"));

        CheckBox location = settings.findViewById(R.id.checkBox_share);
        // Clears earlier started activities, so the next read is the one the location box starts.
        shadowOf(app).clearNextStartedActivities();
        location.setChecked(true);
        // Checking location starts the system's permission request, seen as the
        // REQUEST_PERMISSIONS activity, exactly once, as the null check below proves.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("on", get("ubicacion", "ubicacion"));
        // The permission asked for is ACCESS_FINE_LOCATION.
        assertTrue(shadowOf(settings).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION));
        location.setChecked(false);
        // Unchecking writes nop back.
        assertEquals("nop", get("ubicacion", "ubicacion"));

        settings.findViewById(R.id.id_change_pass_button).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), started());
    }

    private ChangePasswordActivity change(String old, String fresh, String again) {
        // Each attempt gets a new screen, which is filled with the old, new and repeated password
        // and then submitted.
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.id_old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.id_new_password)).setText(fresh);
        ((EditText) screen.findViewById(R.id.id_verify_password)).setText(again);
        screen.findViewById(R.id.id_change_pass_button).performClick();
        return screen;
    }

    private boolean dialogSays(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's message is the first child of the layout holding the OK button, and the
        // dialog must be showing.
        TextView first = (TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.dialog_button_ok).getParent()).getChildAt(0);
        return dialog.isShowing() && app.getString(message).contentEquals(first.getText());
    }

    @Test
    public void changePasswordChecksTheOldOneAndSetsTheNewOne() throws Exception {
        loggedIn();
        change("secret1", "nueva123", "nueva123");
        // A correct change shows the success message.
        assertTrue(dialogSays(R.string.password_changed));
        assertEquals("nueva123", LoyaltyServer.member("ana@club.example").get("password").getAsString());
        // Both the server's record and the saved password now hold the new value, and a later
        // start with it logs in.
        assertEquals("nueva123", get("Password", "Password"));
        startAsReturningMember("ana@club.example", "nueva123");
        assertTrue(get("Userdata", "Userdata").contains("ana@club.example"));
    }

    @Test
    public void changePasswordRefusesAWrongOldShortOrDifferentPassword() throws Exception {
        loggedIn();
        // A wrong old password ends in the error dialog.
        change("wrong12", "nueva123", "nueva123");
        assertTrue(dialogSays(R.string.password_change_error));
        ChangePasswordActivity shortOne = change("secret1", "abc", "abc");
        // A three-character new password gets a field error on the new-password field.
        assertNotNull(((EditText) shortOne.findViewById(R.id.id_new_password)).getError());
        // A repeat that differs only in its last character also ends in the error dialog.
        change("secret1", "nueva123", "nueva124");
        assertTrue(dialogSays(R.string.password_change_error));
        // After all three attempts the server still holds the old password.
        assertEquals("secret1", LoyaltyServer.member("ana@club.example").get("password").getAsString());
    }

    @Test
    public void contactOpensMailCallFaqFormTermsAndPrivacy() throws Exception {
        loggedIn();
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contact.findViewById(R.id.id_email_us).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // E-mail goes through a chooser, and the mail intent inside it is addressed to
        // app_email_contact.
        assertEquals(app.getString(R.string.app_email_contact), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        contact.findViewById(R.id.telefono_funcion).performClick();
        // The first tap happens without CALL_PHONE granted; after granting it, a second tap starts
        // the call.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        contact.findViewById(R.id.telefono_funcion).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        // Other intents can be queued ahead of the call, so they are skipped until ACTION_CALL.
        while (!Intent.ACTION_CALL.equals(call.getAction())) {
            call = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("tel:" + app.getString(R.string.contact_phone), call.getDataString());

        int[] buttons = {R.id.id_faq_button, R.id.id_contact_form_button, R.id.id_terms_conditions, R.id.id_privacy_policy};
        Class<?>[] screens = {FAQActivity.class, ContactFormActivity.class, TermsConditionsActivity.class, PrivacyPolicyActivity.class};
        // Buttons and screens are paired by index.
        for (int i = 0; i < buttons.length; i++) {
            contact.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started());
        }

        network(false);
        // Going offline shows the connectivity dialog. Dismissing it makes the latest dialog the
        // one the button itself opens.
        ShadowDialog.getLatestDialog().dismiss();
        contact.findViewById(R.id.id_contact_form_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Offline, the contact form button starts no screen.
        assertNull(nextStarted());
    }

    @Test
    public void contactFormSendsTheMessageToAnEmailApp() throws Exception {
        loggedIn();
        ContactFormActivity form = Robolectric.buildActivity(ContactFormActivity.class).setup().get();
        form.findViewById(R.id.id_contact_send).performClick();
        // Sending with empty fields sets an error on the message field.
        assertNotNull(((EditText) form.findViewById(R.id.id_contact_message)).getError());
        ((EditText) form.findViewById(R.id.id_contact_subject)).setText("Puntos");
        ((EditText) form.findViewById(R.id.id_contact_message)).setText("No veo mi última compra");
        form.findViewById(R.id.id_contact_send).performClick();
        // The started intent is a chooser whose EXTRA_INTENT carries the subject, the text and the
        // contact address.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Puntos", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("No veo mi última compra", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.app_email_contact), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void pagesLoadTheServersPagesAndCloseOnBack() throws Exception {
        // Without a session the terms screen still opens and does not finish.
        assertFalse(Robolectric.buildActivity(TermsConditionsActivity.class).setup().get().isFinishing());
        loggedIn();
        TermsConditionsActivity terms = Robolectric.buildActivity(TermsConditionsActivity.class).setup().get();
        assertEquals("https://api.example/pages/terms", loaded(terms));
        terms.onBackPressed();
        // With a session it loads its page, and Back finishes it.
        assertTrue(terms.isFinishing());
        // The privacy and FAQ links carry the appcode.
        assertTrue(loaded(Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get()).contains("action=getprivacylink&appcode=clubvip01"));
        assertTrue(loaded(Robolectric.buildActivity(FAQActivity.class).setup().get()).startsWith(FAQ));

        AboutProgramActivity about = Robolectric.buildActivity(AboutProgramActivity.class).setup().get();
        assertTrue(loaded(about).startsWith(INFO));
        WebView web = about.findViewById(R.id.id_web_view);
        // Inside the about page, a plain-HTTP link with layout=faqs is answered by loading the FAQ
        // link instead.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://api.example/apirest/mobile/customer/oauth.php?action=getinfolink&layout=faqs");
        assertTrue(loaded(about).startsWith(FAQ));
        about.onBackPressed();
        // Back from AboutProgramActivity opens MyAccountActivity rather than only finishing.
        assertEquals(MyAccountActivity.class.getName(), started());
    }

    @Test
    public void aboutProgramMenuShowsInfoAndFaqWithTheAppcode() throws Exception {
        loggedIn();
        AboutProgramActivity_menu about = Robolectric.buildActivity(AboutProgramActivity_menu.class).setup().get();
        assertTrue(loaded(about).startsWith(INFO));
        WebView web = about.findViewById(R.id.id_web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://api.example/apirest/mobile/customer/oauth.php?action=getinfolink&layout=faqs");
        // The menu version adds customer_token to the https FAQ link, while AppTestBase fails any
        // plain-HTTP query that carries customer_token; the loaded URL is the assertion's message.
        assertTrue(loaded(about), loaded(about).startsWith(FAQ + "&customer_token="));
        // The screen also carries the six-row drawer menu.
        assertEquals(6, ((ListView) about.findViewById(R.id.listaElementos)).getAdapter().getCount());
    }
}
