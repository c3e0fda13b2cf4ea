package com.calnovel.cliniquevip.Activity.Login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Thanks the member after a request: the title comes from the "Titulo" extra and, for "Mensaje"
 * = "Email", the text says that a message was sent. The button goes back to login.
 */
public class ThanksActivity extends BaseActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_thanks);
        TextView title = findViewById(R.id.thanks_title);
        title.setText(getIntent().getStringExtra("Titulo"));
        if ("Email".equals(getIntent().getStringExtra("Mensaje"))) {
            TextView message = findViewById(R.id.thanks_message);
            message.setText(R.string.thanks_email_sent);
        }
        findViewById(R.id.thanks_button).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }
}
