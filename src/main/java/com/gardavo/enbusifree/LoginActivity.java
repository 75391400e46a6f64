/*
 * Sign-in screen: when the button is pressed it checks that the trimmed email and the password are
 * non-empty, stores them as "username" and "password" in the private "UserInfo" preferences, and
 * finishes.
 */
package com.gardavo.enbusifree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The sign-in screen: saves the account in the "UserInfo" preferences that the share screen and
 * its tasks read, then closes.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText emailView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailView = findViewById(R.id.email);
        passwordView = findViewById(R.id.password);
        findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // The email is trimmed before the check, so blanks alone count as empty; the password is
        // kept exactly as typed.
        if (email.isEmpty()) {
            emailView.setError(getString(R.string.fieldRequired));
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.fieldRequired));
            return;
        }
        SharedPreferences.Editor prefsEditor = getSharedPreferences("UserInfo", MODE_PRIVATE).edit();
        prefsEditor.putString("username", email);
        prefsEditor.putString("password", password);
        // commit writes synchronously, so both values are stored before the screen finishes.
        prefsEditor.commit();
        finish();
    }
}
