package com.calrivia.botaoalerta.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.calrivia.botaoalerta.R;
import com.calrivia.botaoalerta.model.Usuario;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Utils {

    /**
     * The user stored by the login under usuario_key, or null when nobody has logged in.
     */
    public static Usuario get_usuario(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.usuario_key), null);
        return json == null ? null : new Gson().fromJson(json, Usuario.class);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean verify_connection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * False, with the field marked and a toast naming it, when the field is empty or blank.
     */
    public static boolean verifica_campo_vazio(EditText campo, String nome, Context context) {
        if (campo.getText().toString().trim().isEmpty()) {
            String msg = context.getString(R.string.campo_obrigatorio, nome);
            campo.setError(msg);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * A full phone number: as many digits as the mask "(##) #####-####" holds.
     */
    public static boolean isValidPhone(EditText campo, String nome, Context context) {
        return campo.getText().toString().replaceAll("[^0-9]", "").length() == 11;
    }

    /**
     * Rewrites the typed digits into the mask, '#' standing for a digit, e.g. "11987654321" with
     * "(##) #####-####" gives "(11) 98765-4321". A literal is written only when a digit follows it,
     * so the text never ends in one and deleting goes digit by digit.
     */
    public static TextWatcher mask(final EditText campo, final String mask) {
        return new TextWatcher() {
            private boolean updating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updating) return;
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder masked = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    if (i == digits.length()) break;
                    masked.append(m == '#' ? digits.charAt(i++) : m);
                }
                if (!masked.toString().equals(s.toString())) {
                    updating = true;
                    s.replace(0, s.length(), masked);
                    updating = false;
                }
            }
        };
    }

    /**
     * A value as a form body carries it, e.g. "a&b=c" gives "a%26b%3Dc".
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the device keeps of a password: its PBKDF2 hash, salted with the e-mail, never the
     * password itself.
     */
    public static String hash_senha(String email, String senha) {
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(senha.toCharArray(), email.getBytes(StandardCharsets.UTF_8), 10000, 256)).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
