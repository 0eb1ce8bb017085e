package com.calrivia.botaoalerta;

import static com.calrivia.botaoalerta.Backend.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivia.botaoalerta.controller.ListaRedeActivity;
import com.calrivia.botaoalerta.controller.MainActivity;
import com.calrivia.botaoalerta.model.BellNotification;
import com.calrivia.botaoalerta.model.Usuario;
import com.calrivia.botaoalerta.utils.MyFirebaseMessagingService;
import com.calrivia.botaoalerta.utils.RequestUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkPushTest {

    @Rule
    public Backend backend = new Backend();

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Ana owns button S1 and Bia links it by its code as many times as asked. */
    private Usuario anaSharesWithBia(int links) throws Exception {
        backend.call("/cadastrar", "email=bia@x.com&senha=123&nome=Bia&telefone=&env_whatsapp=N", null);
        Usuario ana = backend.loggedIn("ana@x.com", "Ana");
        backend.call("/botoes", "email=ana@x.com&nome=Sala&serial=S1&fcm_id=f&notif_bot_off=N&string_voz=&codigo=C1", ana.getAUTH_TOKEN());
        backend.call("/codigos", "email=ana@x.com&cod_str=C1&serial=S1", ana.getAUTH_TOKEN());
        for (int i = 0; i < links; i++) backend.call("/compartilhamento", "email=bia@x.com&cod_str=C1&fcm_id=fb", null);
        return ana;
    }

    private static RecyclerView network() {
        ListaRedeActivity rede = Robolectric.buildActivity(ListaRedeActivity.class).setup().get();
        idle();
        return rede.findViewById(R.id.recyclerView);
    }

    private static void scrollToEnd(RecyclerView list) {
        list.smoothScrollBy(0, 100000);
        shadowOf(list.getContext().getMainLooper()).idleFor(Duration.ofSeconds(5));
        idle();
    }

    @Test
    public void networkListShowsSharedButton() throws Exception {
        anaSharesWithBia(1);
        RecyclerView list = backend.held(() -> network());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Botão: Sala", ((TextView) row.itemView.findViewById(R.id.item_codTextView)).getText().toString());
        assertEquals("Matriz: Ana\nCompartilhado com: Bia", ((TextView) row.itemView.findViewById(R.id.item_nomeTextView)).getText().toString());
    }

    @Test
    public void networkListPagesOnScrollUntilTheEnd() throws Exception {
        anaSharesWithBia(12);
        RecyclerView list = network();
        assertEquals(10, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertEquals(12, list.getAdapter().getItemCount());
        scrollToEnd(list);
        // the end stays the end: a third page that fills later is not asked for
        for (int i = 0; i < 9; i++) backend.call("/compartilhamento", "email=bia@x.com&cod_str=C1&fcm_id=fb", null);
        scrollToEnd(list);
        assertEquals(12, list.getAdapter().getItemCount());
    }

    /** The push message that the stub printed for an alert, as Firebase would hand it in. */
    private RemoteMessage alert(String mensagem) throws Exception {
        backend.call("/alerta", "serial=S1&id=1&mensagem=" + mensagem, null);
        List<JSONObject> pushed = backend.pushed();
        JSONObject data = pushed.get(pushed.size() - 1).getJSONObject("data");
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, data.getString(key));
        }
        return new RemoteMessage(bundle);
    }

    private static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private List<BellNotification> stored() {
        return MyFirebaseMessagingService.getNotifFromSerialized(prefs.getString("bellNotifications", null));
    }

    @Test
    public void alertIsInsistentNotificationAndIsStored() throws Exception {
        anaSharesWithBia(1);
        service().onMessageReceived(alert("primeiro"));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_INSISTENT) != 0);
        assertTrue(prefs.getBoolean("alert", false));

        service().onMessageReceived(alert("segundo"));
        assertEquals(2, stored().size());
        assertEquals("primeiro", stored().get(0).mensagem);
        assertEquals("Sala", stored().get(1).nm_botao);
        assertEquals("Ana", stored().get(1).nm_matriz);
    }

    @Test
    public void typedMessageOnlyNotifiesAndIncompleteDataDoesNothing() {
        Bundle data = new Bundle();
        data.putString("nm_botao", "Sala");
        service().onMessageReceived(new RemoteMessage(data));
        assertTrue(notifications.getAllNotifications().isEmpty());

        data.putString("description", "Botão offline");
        data.putString("type", "offline");
        service().onMessageReceived(new RemoteMessage(data));
        assertEquals(1, notifications.getAllNotifications().size());
        assertEquals(0, notifications.getAllNotifications().get(0).flags & Notification.FLAG_INSISTENT);
        assertFalse(prefs.getBoolean("alert", false));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void tappedAlertOpensHomeWhichStopsAlarmAndShowsIt() throws Exception {
        anaSharesWithBia(1);
        service().onMessageReceived(alert("Socorro"));
        Notification notification = notifications.getAllNotifications().get(0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertFalse(main.isFinishing());
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertFalse(prefs.getBoolean("alert", true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Socorro"));
    }

    @Test
    public void newTokenReachesServerForStoredUserOnly() throws Exception {
        backend.call("/cadastrar", "email=ana@x.com&senha=123&nome=Ana&telefone=&env_whatsapp=N", null);
        service().onNewToken("t0");
        assertNull(backend.stub.users.get("ana@x.com").fcm_id);

        backend.loggedIn("bia@x.com", "Bia");
        service().onNewToken("t1");
        assertEquals("t1", backend.stub.users.get("bia@x.com").fcm_id);
    }

    @Test
    public void requestUtilsSendsParamsAndEncodesThem() throws Exception {
        backend.call("/cadastrar", "email=ana@x.com&senha=123&nome=Ana&telefone=&env_whatsapp=N", null);
        RequestUtils http = new RequestUtils(app);
        String server = app.getString(R.string.servidor_key);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("email", "ana@x.com");
        params.put("senha", "123");
        assertEquals(1, new JSONObject(http.POST(server + "/login", params)).getInt("status"));
        params.put("page", "0");
        assertEquals("Fim da lista", new JSONObject(http.GET(server + "/get_rede", params)).getString("message"));
        assertEquals("", http.POST("http://localhost:1/login", params));

        assertEquals("a+b=x%26y", http.mapToQueryString(Collections.singletonMap("a b", "x&y")));
        assertNull(http.mapToQueryString(Collections.singletonMap("a", null)));
    }
}
