/*
 * Decides on each launch whether the user may see the home screen, then wires its four buttons to
 * the bell list, the network list and the account editor. Login state comes from the default
 * shared preferences: the nlogado flag together with the stored Usuario. When a push has set the
 * alert flag, the alarm is stopped, the flag cleared and the last entry of the serialized
 * bellNotifications list is shown in a dialog.
 */
package com.calrivia.botaoalerta.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrivia.botaoalerta.R;
import com.calrivia.botaoalerta.model.BellNotification;
import com.calrivia.botaoalerta.utils.Mensagens;
import com.calrivia.botaoalerta.utils.MyFirebaseMessagingService;
import com.calrivia.botaoalerta.utils.Utils;

import java.util.List;

/**
 * Home screen: sends a user who is not logged in to LoginActivity, otherwise opens the alert, button,
 * network and account screens and shows the newest alert that a push has brought.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // nlogado defaults to true, so preferences without the flag count as logged out; a missing
        // stored user also sends the user to login, so both checks must pass to stay here.
        if (preferences.getBoolean("nlogado", true) || Utils.get_usuario(getApplicationContext()) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            // finish and return keep the home layout from being inflated, and back from the login
            // screen does not come back here.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both list buttons open BellsActivity; only the only_alert extra differs, true for alerts
        // and false for buttons.
        findViewById(R.id.main_alertaButton).setOnClickListener(v -> openBells(true));
        findViewById(R.id.main_botoesButton).setOnClickListener(v -> openBells(false));
        findViewById(R.id.main_redeButton).setOnClickListener(v -> startActivity(new Intent(this, ListaRedeActivity.class)));
        findViewById(R.id.main_contaButton).setOnClickListener(v -> startActivity(new Intent(this, EditarUsuarioActivity.class)));

        // um alerta recebido por push: para o alarme e mostra o mais recente
        if (preferences.getBoolean("alert", false)) {
            MyFirebaseMessagingService.stopAlarm();
            // Clearing the flag at once means the dialog shows for this push only, not on every
            // later launch.
            preferences.edit().putBoolean("alert", false).apply();
            List<BellNotification> notifications = MyFirebaseMessagingService.getNotifFromSerialized(preferences.getString("bellNotifications", null));
            if (!notifications.isEmpty()) {
                // The newest alert is the last element; older ones are not shown here.
                BellNotification n = notifications.get(notifications.size() - 1);
                Mensagens.okDialog(this, n.getTypeDesc(), n.getDate() + "\n" + n.description + "\n" + n.mensagem
                        + "\n" + n.nm_matriz + " " + n.tel_matriz, getString(R.string.ok));
            }
        }
    }

    private void openBells(boolean only_alert) {
        Intent intent = new Intent(this, BellsActivity.class);
        intent.putExtra("only_alert", only_alert);
        startActivity(intent);
    }
}
