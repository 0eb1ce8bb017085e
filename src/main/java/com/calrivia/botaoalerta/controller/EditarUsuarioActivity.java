/*
 * Lets the signed-in user change their name, phone and password. onCreate fills the form from the
 * stored user and sets up the phone mask and validator, and the send button runs
 * enviarButtonOnClick only when validar_campos passes. enviarButtonOnClick checks the typed
 * current password against the "senha" value in default shared preferences, which LoginActivity
 * writes. It also checks that the new password and its confirmation match, then POSTs the form to
 * the server's /editUsuario with the user's auth token. The callback maps status 1 to saving the
 * new password's hash and returning to MainActivity, status 2 to the server's message, and
 * anything else to a generic server error.
 */
package com.calrivia.botaoalerta.controller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrivia.botaoalerta.R;
import com.calrivia.botaoalerta.model.Usuario;
import com.calrivia.botaoalerta.utils.RetrieveHttp;
import com.calrivia.botaoalerta.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EditarUsuarioActivity extends AppCompatActivity {

    /**
     * User as returned by Utils.get_usuario; onCreate copies its fields into the form only when it
     * is non-null.
     */
    private Usuario usuario;
    private EditText email, nome, telefone, senhaAtual, novaSenha, confirmarSenha;
    private SharedPreferences preferences;
    /**
     * Kept hidden (GONE), but its checked state is still set from the stored Whatsapp flag and
     * still decides whether validar_campos checks the phone.
     */
    private Switch switch_notifica_wpp;
    private Button enviar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_usuario);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        usuario = Utils.get_usuario(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        email = findViewById(R.id.email);
        nome = findViewById(R.id.nome);
        telefone = findViewById(R.id.telefone);
        senhaAtual = findViewById(R.id.senhaAtual);
        novaSenha = findViewById(R.id.novaSenha);
        confirmarSenha = findViewById(R.id.confirmNovaSenha);
        switch_notifica_wpp = findViewById(R.id.switch_notifica_wpp);
        enviar = findViewById(R.id.enviar);

        // Each password field gets its own listener so that Enter hides the keyboard for that
        // field's window.
        senhaAtual.setOnKeyListener(getPasswordOnKeyListener(senhaAtual));
        senhaAtual.setTypeface(Typeface.DEFAULT);
        novaSenha.setOnKeyListener(getPasswordOnKeyListener(novaSenha));
        novaSenha.setTypeface(Typeface.DEFAULT);
        confirmarSenha.setOnKeyListener(getPasswordOnKeyListener(confirmarSenha));
        confirmarSenha.setTypeface(Typeface.DEFAULT);

        // The switch is checked only when the stored Whatsapp value equals "S"; a null value
        // leaves it at its layout default.
        switch_notifica_wpp.setVisibility(View.GONE);
        if (usuario != null) {
            email.setText(usuario.getEMAIL());
            nome.setText(usuario.getNOME());
            telefone.setText(usuario.getTELEFONE());
            if (usuario.getWhatsapp() != null)
                switch_notifica_wpp.setChecked(usuario.getWhatsapp().equals("S"));
        }
        // Two watchers run on every edit, in the order added: first the "(##) #####-####" mask,
        // then a check that puts an error on the field whenever Utils.isValidPhone rejects the
        // text.
        telefone.addTextChangedListener(Utils.mask(telefone, "(##) #####-####"));
        telefone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!Utils.isValidPhone(telefone, getString(R.string.telefone), getApplicationContext())) {
                    telefone.setError("Por favor insira um número de telefone válido");
                }
            }
        });

        enviar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is sent unless every field check passes.
                if (validar_campos()) enviarButtonOnClick();
            }
        });

    }

    private void enviarButtonOnClick() {
        String nome_ = nome.getText().toString();
        String telefone_ = (telefone.getText().toString());
        String senha_atual = senhaAtual.getText().toString();
        String nova_senha = novaSenha.getText().toString();
        String confirmar_senha = confirmarSenha.getText().toString();

        // The login keeps the password's hash; a copy kept as typed by an older version still matches.
        if (Utils.hash_senha(preferences.getString("email", null), senha_atual).equals(preferences.getString("senha", null))
                || senha_atual.equals(preferences.getString("senha", null))) {
            // Reached only when the current password matched; an empty new password has already
            // been stopped by validar_campos.
            if (nova_senha.equals(confirmar_senha)) {
                if (Utils.verify_connection(getApplicationContext())) {

                    // Stays on screen until the request callback dismisses it in its finally
                    // block, whatever the outcome.
                    final ProgressDialog pd_consultar_cadastro = new ProgressDialog(this);
                    pd_consultar_cadastro.setTitle(R.string.authenticating);
                    pd_consultar_cadastro.setMessage(getString(R.string.pleaseWait));
                    pd_consultar_cadastro.setCancelable(true);
                    pd_consultar_cadastro.setIndeterminate(true);
                    pd_consultar_cadastro.show();

                    RetrieveHttp retrieve = new RetrieveHttp();
                    // Both email and email_old carry the stored user's e-mail, so the text in the
                    // email field is not read. Every value is URL-encoded into a form body, and
                    // the fourth array element is the auth token.
                    retrieve.send(new String[]{getString(R.string.servidor_key) + "/editUsuario", "POST", "email=" + encode(usuario.getEMAIL()) + "&senha=" + encode(nova_senha) +
                            "&nome=" + encode(nome_) + "&telefone=" + encode(telefone_) + "&email_old=" + encode(usuario.getEMAIL()), usuario.getAUTH_TOKEN()}, resp_json -> {
                        try {
                            // A missing "status" or "message" key raises JSONException, which the
                            // catch below turns into the generic error toast.
                            int status = ((int) resp_json.get("status"));
                            String message = ((String) resp_json.get("message"));
                            switch (status) {
                                //OK
                                case 1:
                                    // Stores the hash keyed by the saved e-mail, the same form the
                                    // check at the top compares against, so the next edit accepts
                                    // the new password.
                                    preferences.edit().putString("senha", Utils.hash_senha(preferences.getString("email", null), nova_senha)).apply();
                                    Intent intent = new Intent(this, MainActivity.class);
                                    Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    startActivity(intent);
                                    // Finishing removes the edit form from the back stack after a
                                    // successful update.
                                    finish();
                                    break;
                                case 2:
                                    Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(this.getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException | NullPointerException e) {
                            Toast.makeText(this.getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        } finally {
                            pd_consultar_cadastro.dismiss();
                        }
                    });
                } else {
                    Toast.makeText(this.getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, getString(R.string.invalidPasswordText), Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, "Senha atual não confere!", Toast.LENGTH_LONG).show();
    }

    /**
     * String.valueOf turns a null into the text "null" before encoding; for example "a b&c"
     * becomes "a+b%26c". UTF-8 is always supported, so the catch is not expected to run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns false, so the key event is not consumed and still reaches the field after the
     * keyboard is hidden.
     */
    private View.OnKeyListener getPasswordOnKeyListener(final EditText passwordEditText) {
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
     * The result starts from the name check, and each later failure only sets it to false. It is
     * therefore true only if every check passes, and every check runs even after an earlier one
     * fails.
     */
    public boolean validar_campos() {
        boolean validado = true;
        validado = Utils.verifica_campo_vazio(nome, getString(R.string.name), getApplicationContext());
        if (Utils.verifica_campo_vazio(senhaAtual, getString(R.string.senha), getApplicationContext()) == false)
            validado = false;
        if (Utils.verifica_campo_vazio(novaSenha, getString(R.string.senha), getApplicationContext()) == false)
            validado = false;
        // The phone must be non-empty and valid only when the WhatsApp switch is checked.
        if (switch_notifica_wpp.isChecked()) {
            if (Utils.verifica_campo_vazio(telefone, getString(R.string.telefone), getApplicationContext()) == false)
                validado = false;
            if (Utils.isValidPhone(telefone, getString(R.string.telefone), getApplicationContext()) == false)
                validado = false;
        }

        return validado;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

}
