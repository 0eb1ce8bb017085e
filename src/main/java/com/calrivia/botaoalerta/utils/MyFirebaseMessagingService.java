/*
 * Receives Firebase push messages and turns each one that has both nm_botao and description into a
 * high-priority notification that opens MainActivity. A message with no "type" key is treated as
 * an alert. Its sound repeats, an "alert" flag is set in the default preferences, and the message
 * is appended to a JSON list stored under "bellNotifications". onNewToken reports a new token to
 * the server for the current user's email. The id of the latest notification is kept in a static
 * field, so the static stopAlarm can cancel it later.
 */
package com.calrivia.botaoalerta.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.calrivia.botaoalerta.R;
import com.calrivia.botaoalerta.controller.MainActivity;
import com.calrivia.botaoalerta.model.BellNotification;
import com.calrivia.botaoalerta.model.Usuario;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "CampainhaWebFirebaseMessagingService";
    private SharedPreferences prefs = null;
    private Gson gson = new Gson();
    /**
     * These are static so that stopAlarm can reach them. They are set only after a valid message
     * has been handled in this process.
     */
    private static NotificationManager notificationManager;
    private static int id;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // get shared preferences from default preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // obter extra do objeto remoteMessage
        Map<String, String> data = remoteMessage.getData();

        Log.d(TAG, "onMessageReceived" + data.toString());

        // verificar se nm_botao e description estão em data
        if (data.containsKey("nm_botao") && data.containsKey("description")) {

            Log.d(TAG, "onMessageReceived: data valid");
            Log.d(TAG, "onMessageReceived: data valid" + data.toString());
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);



            // Notification channels exist only from Android O onward. Creating a channel that
            // already exists does not make a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);

            }

            // criar pending intent
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(data.get("description"))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .build();

            // se não tiver type
            if (!data.containsKey("type")) {
                // FLAG_INSISTENT repeats the sound until the notification is cancelled or the user
                // opens the notification shade.
                notification.flags = Notification.FLAG_INSISTENT;

                prefs.edit().putBoolean("alert", true).apply();

                BellNotification bellNotification = new BellNotification();
                bellNotification.description = data.get("description");
                bellNotification.id_log = data.get("id_log");
                bellNotification.nm_botao = data.get("nm_botao");
                bellNotification.nm_matriz = data.get("nm_matriz");
                bellNotification.tel_matriz = data.get("tel_matriz");
                bellNotification.mensagem = data.get("mensagem");

                // Reads the stored list, appends this alert and writes it back. Nothing limits its
                // length, so the list grows by one entry with each alert.
                saveNotifications(
                    getNotifFromSerialized(prefs.getString("bellNotifications", null)),
                    bellNotification
                );
            }


            //cria id da notificacao
            id = createID();

            //notificar
            notificationManager.notify(id, notification);

            Log.d(TAG, "onMessageReceived: notification saved!");

        }

    }

    /**
     * Packs the day of month, hour, minute and second into one int. For example, day 05 at
     * 14:30:59 gives "05143059", which parses to 5143059. The largest value, 31235959, still fits
     * in an int. Ids repeat each month.
     */
    public int createID(){
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss",  Locale.US).format(new Date()));
    }

    /**
     * A null string gives an empty ArrayList. Otherwise the result comes from Arrays.asList, which
     * is fixed-size and throws if anything is added to it.
     */
    public static List<BellNotification> getNotifFromSerialized(String serialized) {
        if (serialized != null) {
            return Arrays.asList(new Gson().fromJson(serialized, BellNotification[].class));
        }

        return new ArrayList<>();
    }

    public void saveNotifications(List<BellNotification> notifications, BellNotification bellNotification) {
        // Copies into a new ArrayList because the list from getNotifFromSerialized may be
        // fixed-size, and adding to it directly would throw.
        List<BellNotification> notifs = new ArrayList<>();

        for (int i = 0; i < notifications.size(); i++) {
            notifs.add(notifications.get(i));
        }

        notifs.add(bellNotification);

        String bellNotifications = gson.toJson(notifs);

        // apply writes asynchronously, so the stored list may not yet be on disk when this
        // returns.
        prefs.edit().putString("bellNotifications", bellNotifications).apply();
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    /**
     * The request runs only when Utils.get_usuario finds a user. In that case execute(...).get()
     * blocks this thread until RetrieveHttp returns. With no user, or if the call fails, response
     * stays null and null is printed.
     */
    private void sendRegistrationToServer(String token) {
        JSONObject response = null;
        RetrieveHttp retrieve = new RetrieveHttp();
        Usuario usuario = Utils.get_usuario(getApplicationContext());
        if (usuario != null) {
            try {
                response = retrieve.execute(getString(R.string.servidor_key)+"/atualizaFcmId", "POST", "email=" + Utils.encode(usuario.getEMAIL()) + "&fcm_id=" + Utils.encode(token)).get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println(response);
    }

    /**
     * Cancels only the most recent notification id. If no valid message has been handled in this
     * process, id is 0 and nothing happens.
     */
    public static void stopAlarm() {
        if (id > 0) {
            notificationManager.cancel(id);
        }
    }
}
