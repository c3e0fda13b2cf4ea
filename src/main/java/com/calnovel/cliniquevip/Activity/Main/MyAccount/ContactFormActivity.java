/*
 * Shows the form and checks, on each press of the send button, that the message is not blank. If
 * it is not blank, the subject and message go to an e-mail app through a chooser; the up arrow in
 * the action bar is routed to the back behaviour.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The contact form: its subject and message go to an e-mail app, addressed to the programme's
 * contact address as ContactActivity's e-mail button does. A message is required.
 */
public class ContactFormActivity extends BaseActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default entry animation with a fade.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_contact_form);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        EditText subject = findViewById(R.id.id_contact_subject);
        EditText message = findViewById(R.id.id_contact_message);
        findViewById(R.id.id_contact_send).setOnClickListener(v -> {
            // The text is trimmed first, so a message of only spaces or line breaks counts as
            // empty; the subject is never checked and may be sent blank.
            if (message.getText().toString().trim().isEmpty()) {
                message.setError(getResources().getString(R.string.contact_message_required));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            // EXTRA_EMAIL expects a String array, even for a single recipient.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.app_email_contact)});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
            intent.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
            // This type narrows the targets to apps that handle e-mail messages.
            intent.setType("message/rfc822");
            // The chooser is shown on each send, so no default app is picked silently.
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.choose_email_client)));
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; returning true marks the press as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
