/*
 * Collects a username and a password typed twice, checks them on the main thread, and posts them
 * as a URL-encoded form to "/register" under the base URL that the starting intent carries. The
 * click listener set in onCreate calls register. register hands the request to an AsyncTask. Its
 * background step records in the task's own field whether the server answered HTTP 200. Back on
 * the main thread, onPostExecute uses that flag to choose between closing the screen with a toast
 * and showing the reply text.
 */
package com.pelvidor.release;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vl1.vlngaotuyetmobi.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AccountRegistrationActivity extends Activity {
    static final String EXTRA_API_BASE_URL = "com.pelvidor.release.API_BASE_URL";

    /**
     * These fields are left package-private; GameTest fills them and reads textViewMessage
     * directly.
     */
    EditText editTextUsername,
            editTextPassword,
            editTextPasswordAgain;

    TextView textViewMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_registration);

        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        editTextPasswordAgain = findViewById(R.id.editTextPasswordAgain);
        textViewMessage = findViewById(R.id.textViewMessage);

        findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        final String username = editTextUsername.getText().toString();
        final String password = editTextPassword.getText().toString();
        // The empty check comes first. A blank password with a blank confirmation therefore shows
        // fill_all_fields, even though the two would pass the equality test below.
        if (username.isEmpty() || password.isEmpty()) {
            textViewMessage.setText(R.string.fill_all_fields);
            return;
        }
        if (!password.equals(editTextPasswordAgain.getText().toString())) {
            textViewMessage.setText(R.string.passwords_differ);
            return;
        }

        final String registerUrl = getIntent().getStringExtra(EXTRA_API_BASE_URL) + "/register";
        new AsyncTask<String, Void, String>() {
            // The flag is written in doInBackground and read in onPostExecute, which AsyncTask
            // runs only after doInBackground returns. It stays false when an IOException is
            // caught.
            boolean created;

            @Override
            protected String doInBackground(String... param) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(registerUrl).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    String form = "username=" + URLEncoder.encode(username, "UTF-8")
                            + "&password=" + URLEncoder.encode(password, "UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.getBytes("UTF-8"));
                    }
                    // Only status 200 counts as created; any other status shows the reply body in
                    // the message view.
                    created = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    // For error statuses HttpURLConnection.getInputStream throws, so the body of a
                    // refusal is read from getErrorStream instead.
                    try (InputStream in = created ? connection.getInputStream() : connection.getErrorStream()) {
                        return Utils.readText(in);
                    }
                } catch (IOException e) {
                    // Any failure while building the URL, connecting, writing or reading lands
                    // here with created still false, so this text goes to the message view.
                    return getString(R.string.connection_failed);
                }
            }

            @Override
            protected void onPostExecute(String reply) {
                if (created) {
                    Toast.makeText(AccountRegistrationActivity.this, R.string.account_created, Toast.LENGTH_LONG).show();
                    // Closing the screen is what the registration test waits on through
                    // isFinishing.
                    finish();
                }
                else {
                    textViewMessage.setText(reply);
                }
            }
        }.execute();
    }
}
