package com.calnovel.cliniquevip.Activity.Login;

/**
 * Sign-up: the email or phone form that RecoveryActivity shows, validated the same way and sent
 * to the server's register action; on success it reports RESULT_OK and opens ThanksActivity.
 */
public class RegisterActivity extends RecoveryActivity {

    @Override
    protected String serverAction() {
        return "register";
    }
}
