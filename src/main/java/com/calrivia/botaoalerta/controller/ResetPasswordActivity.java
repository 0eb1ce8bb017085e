/*
 * Collects an e-mail, checks it on the device, then posts it to the server's resetSenha path and
 * reports the answer in a toast. The checks run in a fixed order, e-mail format first and network
 * second, so an offline user with a bad address sees the format message. A progress dialog covers
 * the request and is dismissed whatever the callback meets.
 */
package com.calrivia.botaoalerta.controller;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calrivia.botaoalerta.R;
import com.calrivia.botaoalerta.utils.RetrieveHttp;
import com.calrivia.botaoalerta.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send a new password to the typed e-mail.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    private EditText emailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView, while the window is not yet laid out.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reset_password);

        emailEditText = findViewById(R.id.connection_emailEditText);
        Button enviarButton = findViewById(R.id.connection_entrar);
        enviarButton.setOnClickListener(v -> enviarButtonOnClick());
    }

    public void enviarButtonOnClick() {
        String email = emailEditText.getText().toString();
        // Nothing is sent unless both checks pass; each failure only shows a toast and leaves the
        // screen open for another try.
        if (!Utils.isValidEmail(email)) {
            Toast.makeText(this, getString(R.string.invalidEmailText), Toast.LENGTH_LONG).show();
        } else if (!Utils.verify_connection(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
        } else {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleaseWait);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // The e-mail is URL-encoded, so an address holding + or & stays one form value; the
            // token slot is null because nobody is logged in. The callback runs on the main thread
            // once the background request ends, so it may show toasts and finish the screen.
            new RetrieveHttp().send(new String[]{getString(R.string.servidor_key) + "/resetSenha", "POST", "email=" + Utils.encode(email), null}, resp_json -> {
                try {
                    // Status 1 means the mail went out: the server's own message is shown and the
                    // screen closes; 3 means the e-mail is unknown and the screen stays; any other
                    // status is a server error.
                    switch (resp_json.getInt("status")) {
                        case 1:
                            Toast.makeText(getApplicationContext(), resp_json.getString("message"), Toast.LENGTH_LONG).show();
                            finish();
                            break;
                        case 3:
                            Toast.makeText(getApplicationContext(), getString(R.string.email_nencontrado), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException | NullPointerException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } finally {
                    // Dismissing in finally hides the dialog on every path, including a failed
                    // answer, so it never stays spinning over the screen.
                    progressDialog.dismiss();
                }
            });
        }
    }
}
