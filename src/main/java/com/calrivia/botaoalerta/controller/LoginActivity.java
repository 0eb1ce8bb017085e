/*
 * Login screen: shown fullscreen, with buttons that open password reset and sign-up and a button
 * that logs in after validar_campos passes. entrarButtonOnClick checks the e-mail format and
 * connectivity, then POSTs the e-mail and password to /login without an auth token. On status 1 it
 * saves the e-mail, the password hash, "nlogado" as false and the user JSON in default shared
 * preferences, then opens MainActivity. Statuses 2 and 3 show wrong-password and e-mail-not-found
 * messages; other statuses or unreadable replies show a server error. onCreate also asks for
 * storage write permission if it is not yet granted.
 */
package com.calrivia.botaoalerta.controller;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calrivia.botaoalerta.R;
import com.calrivia.botaoalerta.model.Usuario;
import com.calrivia.botaoalerta.utils.RetrieveHttp;
import com.calrivia.botaoalerta.utils.Utils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Button backButton;
    private Button nextButton;
    private Button entrarButton;
    private EditText emailEditText, passwordEditText;
    /**
     * Created anew for each login attempt and dismissed in the request callback's finally block.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    /**
     * Parses the user from the login reply and serializes it back for storage in preferences.
     */
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout is drawn without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        emailEditText = findViewById(R.id.connection_emailEditText);
        passwordEditText = findViewById(R.id.connection_passwordEditText);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        passwordEditText.setOnKeyListener(getPasswordOnKeyListener());
        passwordEditText.setTypeface(Typeface.DEFAULT);

        backButton = findViewById(R.id.connection_backButton);
        nextButton = findViewById(R.id.connection_nextButton);
        entrarButton = findViewById(R.id.connection_entrar);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButtonOnClick();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextButtonOnClick();
            }
        });

        entrarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validar_campos()) entrarButtonOnClick();
            }
        });

        //Solicita acesso a armazenamento.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is made only while the permission is not granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    16);
        }
    }

    /**
     * This button opens the password reset screen.
     */
    public void nextButtonOnClick() {
        startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
    }

    /**
     * This button opens the sign-up screen.
     */
    public void backButtonOnClick() {
        startActivity(new Intent(LoginActivity.this, CadastrarActivity.class));
    }

    public void entrarButtonOnClick() {
        String email = emailEditText.getText().toString();
        String senha = passwordEditText.getText().toString();
        // Emptiness has already been checked by validar_campos; this only checks the format.
        if (Utils.isValidEmail(email)) {
            if (Utils.verify_connection(getApplicationContext())) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(R.string.authenticating);
                progressDialog.setMessage(getString(R.string.pleaseWait));
                progressDialog.setCancelable(true);
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                RetrieveHttp retrieve = new RetrieveHttp();
                // The fourth element is null because no auth token exists before login.
                retrieve.send(new String[]{getString(R.string.servidor_key) + "/login", "POST", "email=" + encode(email) + "&senha=" + encode(senha), null}, resp_json -> {
                    try {
                        int status = ((int) resp_json.get("status"));
                        String message = ((String) resp_json.get("message"));
                        switch (status) {
                            //OK
                            case 1:
                                // The "data" object goes through Usuario and back to JSON, so the
                                // stored text has Usuario's shape rather than the raw reply.
                                JSONObject user = resp_json.getJSONObject("data");
                                Usuario u = gson.fromJson(String.valueOf(user), Usuario.class);
                                preferences.edit().putString("email", email).apply();
                                // Uses the same Utils.hash_senha(email, password) form that
                                // EditarUsuarioActivity compares against when checking the current
                                // password.
                                preferences.edit().putString("senha", Utils.hash_senha(email, senha)).apply();
                                preferences.edit().putBoolean("nlogado", false).apply();
                                preferences.edit().putString(getString(R.string.usuario_key), gson.toJson(u)).apply();
                                // This activity is not finished here, so it stays in the back
                                // stack under MainActivity.
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                break;
                            case 2:
                                Toast.makeText(this.getApplicationContext(), getString(R.string.incorrectPassword), Toast.LENGTH_LONG).show();
                                break;
                            case 3:
                                Toast.makeText(this.getApplicationContext(), getString(R.string.email_nencontrado), Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(this.getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException | NullPointerException e) {
                        Toast.makeText(this.getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    } finally {
                        progressDialog.dismiss();
                    }
                });
            } else Toast.makeText(this.getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();

        } else Toast.makeText(this, getString(R.string.invalidEmailText), Toast.LENGTH_LONG).show();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns false, so Enter still reaches the password field after the keyboard is hidden.
     */
    private View.OnKeyListener getPasswordOnKeyListener() {
        return new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                }

                return false;
            }
        };
    }


    /**
     * Both fields are always checked, and the result is true only if neither check fails.
     */
    public boolean validar_campos() {
        boolean validado = true;
        validado = Utils.verifica_campo_vazio(emailEditText, getString(R.string.email), getApplicationContext());
        if (Utils.verifica_campo_vazio(passwordEditText, getString(R.string.senha), getApplicationContext()) == false)
            validado = false;

        return validado;
    }
}
