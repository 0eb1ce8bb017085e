/*
 * Runs the account registration screen. Tapping the enter button runs validar_campos, then
 * entrarButtonOnClick, which checks the email format, that the password matches its confirmation,
 * and connectivity. It then shows a progress dialog and sends a form-encoded POST to the server's
 * /cadastrar path through RetrieveHttp. The reply callback reads a numeric status. On success it
 * stores credentials and the returned user in the default SharedPreferences and moves to
 * LoginActivity. Every outcome ends with the dialog dismissed.
 */
package com.calrivia.botaoalerta.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calrivia.botaoalerta.R;
import com.calrivia.botaoalerta.model.Usuario;
import com.calrivia.botaoalerta.utils.RetrieveHttp;
import com.calrivia.botaoalerta.utils.Utils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CadastrarActivity extends AppCompatActivity {

    /**
     * Turns the reply's data object into a Usuario and back into a JSON string for storage.
     */
    private Gson gson = new Gson();
    private EditText nomeEditText;
    private EditText emailEditText;
    private EditText telefoneEditText;
    private EditText passwordEditText;
    private EditText passwordConfEditText;
    private Button backButton;
    private Button entrarButton;
    /**
     * Hidden in onCreate. Its checked state still decides whether the phone is validated and
     * whether "S" or "N" is sent as env_whatsapp.
     */
    private Switch switch_notifica_wpp;

    private SharedPreferences preferences;
    /**
     * A new dialog is built for each request, and the reply callback's finally block dismisses it.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag is set before setContentView, while the window is being prepared.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cadastrar);

        emailEditText = findViewById(R.id.connection_emailEditText);
        nomeEditText = findViewById(R.id.connection_nomeEditText);
        telefoneEditText = findViewById(R.id.connection_telefoneEditText);
        switch_notifica_wpp = findViewById(R.id.switch_notifica_wpp);

        passwordEditText = findViewById(R.id.connection_passwordEditText);
        passwordConfEditText = findViewById(R.id.connection_passwordConfEditText);
        // App-wide default preferences, where a successful registration leaves the login data.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Both password fields get listeners that hide the soft keyboard when Enter is pressed.
        passwordEditText.setOnKeyListener(getPasswordOnKeyListener());
        passwordEditText.setTypeface(Typeface.DEFAULT);

        passwordConfEditText.setOnKeyListener(getPasswordConfOnKeyListener());
        passwordConfEditText.setTypeface(Typeface.DEFAULT);



        backButton = findViewById(R.id.connection_backButton);
        entrarButton = findViewById(R.id.connection_entrar);


        switch_notifica_wpp.setVisibility(View.GONE);

        // The mask pattern has eleven '#' positions: two inside the parentheses, then five and
        // four around the hyphen.
        telefoneEditText.addTextChangedListener(Utils.mask(telefoneEditText,"(##) #####-####"));

        // This watcher is added after the mask watcher, so it is notified after it on each edit
        // and checks the field's current text.
        telefoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Runs on every keystroke, so a partially typed number also gets the error mark
                // until it becomes valid.
                if (!Utils.isValidPhone(telefoneEditText,getString(R.string.telefone),getApplicationContext())) {
                    telefoneEditText.setError("Por favor insira um n\u00famero de telefone v\u00e1lido");
                }

            }


        });




        // Goes back to the login screen.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backButtonOnClick();
            }
        });

        // validar_campos only checks for empty fields; format and matching checks happen inside
        // entrarButtonOnClick.
        entrarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(validar_campos())
                    entrarButtonOnClick();
            }
        });

    }


    /**
     * Starts LoginActivity without calling finish, so this screen stays below it in the back
     * stack.
     */
    public void backButtonOnClick(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Reads every field first, so the callback captures the values typed at the moment of sending.
     */
    public void entrarButtonOnClick(){
        final String email = emailEditText.getText().toString();
        final String senha = passwordEditText.getText().toString();
        final String nome = nomeEditText.getText().toString();
        final String telefone = telefoneEditText.getText().toString();
        // The switch state is sent as the single character "S" or "N".
        final String notifica_wpp = switch_notifica_wpp.isChecked()?"S":"N";
        String password_confirmation = passwordConfEditText.getText().toString();

        // The checks are nested in order: email format, then password equals confirmation, then
        // connectivity. The first one that fails shows its own toast and nothing is sent.
        if (Utils.isValidEmail(email)) {
            if (senha.equals(password_confirmation)) {
                if (Utils.verify_connection(getApplicationContext())) {
                    // The dialog is cancelable, so the user can close it with back; closing it
                    // does not touch the request.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle(R.string.authenticating);
                    progressDialog.setMessage(getString(R.string.pleaseWait));
                    progressDialog.setCancelable(true);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

                    //chamada à API
                    RetrieveHttp auxHttp = new RetrieveHttp();
                    //cadastro não encrypta...arrumar
                    auxHttp.send(new String[]{
                                //todo encrypt senha
                                getString(R.string.servidor_key) + "/cadastrar","POST", "email="+ encodeParam(email) + "&senha=" + encodeParam(senha) + "&nome=" + encodeParam(nome) + "&telefone=" + encodeParam(telefone) + "&env_whatsapp=" + encodeParam(notifica_wpp),
                                null
                    }, json -> {
                        // The callback receives the reply as a JSONObject with "status", "message"
                        // and, on success, "data".
                        try {
                            // A missing key throws JSONException, which falls into the
                            // server-error toast below.
                            int resultado = (int) json.get("status");
                            String retorno = (String) json.get("message");








                            // Status 1 means created and 2 means the user already exists. Any
                            // other number is treated as a server error.
                            switch (resultado){
                                case 1:
                                    // The email is stored under two keys. The password is stored
                                    // only as the value Utils.hash_senha derives from email and
                                    // password, never as typed.
                                    preferences.edit().putString(ConfigActivity.PREF_EMAIL, email).apply();
                                    preferences.edit().putString("email", email).apply();
                                    preferences.edit().putString(ConfigActivity.PREF_SENHA, Utils.hash_senha(email, senha)).apply();
                                    preferences.edit().putString(ConfigActivity.CONT_NOME, nome).apply();
                                    preferences.edit().putString(ConfigActivity.PREF_PHONE_NUMBER, telefone).apply();
                                    // The "data" object is parsed into a Usuario and written back
                                    // as JSON under usuario_key.
                                    JSONObject data = json.getJSONObject("data");
                                    Usuario usuario = gson.fromJson(String.valueOf(data), Usuario.class);
                                    preferences.edit().putBoolean("nlogado", false).apply();
                                    // commit writes synchronously, so the user entry is saved
                                    // before LoginActivity starts.
                                    preferences.edit().putString(getString(R.string.usuario_key), gson.toJson(usuario)).commit();


                                    Intent intent = new Intent(this, LoginActivity.class);
                                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.sucesso), getString(R.string.usuario)), Toast.LENGTH_LONG).show();


                                    startActivity(intent);
                                    // finish removes the registration screen, so back from login
                                    // does not return here.
                                    finish();
                                    break;
                                case 2:
                                    Toast.makeText(getApplicationContext(),  String.format(getString(R.string.ja_existe), getString(R.string.usuario)) , Toast.LENGTH_LONG).show();
                                    break;
                                default:

                                    Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            // Reached when a key is missing or has the wrong JSON type.
                            Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }catch (NullPointerException e) {
                            // Covers a null reply or null values inside it, with the same message
                            // as other server failures.
                            Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        } finally {
                            // Runs for every status and exception, including success after finish
                            // has been called.
                            progressDialog.dismiss();
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.invalidPasswordText), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.invalidEmailText), Toast.LENGTH_LONG).show();
        }


    }








    /**
     * Form-encodes one value so that '&', '=' or spaces cannot break the body. For example, "a
     * b&c" becomes "a+b%26c". UTF-8 support is guaranteed on Java platforms, so the catch only
     * turns a checked exception into an unchecked one.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private View.OnKeyListener getPasswordOnKeyListener() {
        return new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                }
                // Returning false lets the key event continue to the field's default handling.
                return false;
            }
        };
    }

    /**
     * Same behaviour as the password listener, for the confirmation field.
     */
    private View.OnKeyListener getPasswordConfOnKeyListener() {
        return new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordConfEditText.getWindowToken(), 0);
                }
                return false;
            }
        };
    }



    /**
     * Every empty-field check is called even after one fails, so each empty field gets its own
     * mark. The confirmation field is not checked here; it is compared with the password later.
     */
    public boolean validar_campos(){
        boolean valido = true;


            valido = Utils.verifica_campo_vazio(emailEditText,getString(R.string.email) ,getApplicationContext());
            // The ternary keeps false once set. For example, a filled email gives true and an
            // empty password turns it false; a filled name then leaves it false.
            valido = Utils.verifica_campo_vazio(passwordEditText,getString(R.string.senha) ,getApplicationContext()) ? valido:false;

            valido = Utils.verifica_campo_vazio(nomeEditText,getString(R.string.name) ,getApplicationContext()) ? valido:false;

        // The phone is only required when the WhatsApp switch is on.
        if(switch_notifica_wpp.isChecked()) {
            valido = Utils.verifica_campo_vazio(telefoneEditText,getString(R.string.telefone) ,getApplicationContext()) ? valido:false;

            // with WhatsApp notification on, the phone validity decides the result
            valido = Utils.isValidPhone(telefoneEditText,getString(R.string.telefone) ,getApplicationContext());


        }


        return valido;
    }
}
