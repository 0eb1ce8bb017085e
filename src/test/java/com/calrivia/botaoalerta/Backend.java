package com.calrivia.botaoalerta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.calrivia.botaoalerta.controller.LoginActivity;
import com.calrivia.botaoalerta.model.Usuario;
import com.calrivia.botaoalerta.utils.RetrieveHttp;
import com.calrivia.botaoalerta.utils.Utils;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import stub.BackendStub;

/** Runs the backend stub at the app's servidor_key for each test, and drives the app's screens. */
public class Backend extends ExternalResource {

    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    public BackendStub stub;
    /** The app's requests in flight; they run one at a time, as AsyncTask runs them. */
    private static final AtomicInteger requests = new AtomicInteger();
    private static final ExecutorService network = Executors.newSingleThreadExecutor();
    private static boolean held;
    private final ByteArrayOutputStream pushed = new ByteArrayOutputStream();

    @Override
    protected void before() throws IOException {
        stub = new BackendStub().start(8080);
        stub.push = new PrintStream(pushed, true, "UTF-8");
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            requests.incrementAndGet();
            network.execute(() -> {
                try {
                    task.run();
                } finally {
                    requests.decrementAndGet();
                }
            });
        });
    }

    @Override
    protected void after() {
        stub.stop();
    }

    /** What the stub printed for push delivery and mail, one JSON object a line. */
    public List<JSONObject> pushed() throws Exception {
        List<JSONObject> lines = new ArrayList<>();
        for (String line : pushed.toString("UTF-8").split("\n")) if (!line.isEmpty()) lines.add(new JSONObject(line));
        return lines;
    }

    /** A request made as the app makes it. */
    public JSONObject call(String path, String body, String token) throws Exception {
        return new RetrieveHttp().execute(RuntimeEnvironment.getApplication().getString(R.string.servidor_key) + path, "POST", body, token).get();
    }

    /** Registers the account on the server and logs in through the login screen. */
    public Usuario loggedIn(String email, String nome) throws Exception {
        call("/cadastrar", "email=" + email + "&senha=123&nome=" + nome + "&telefone=(11) 98765-4321&env_whatsapp=N", null);
        started(login(email, "123"));
        return Utils.get_usuario(RuntimeEnvironment.getApplication());
    }

    public static LoginActivity login(String email, String senha) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.connection_emailEditText, email);
        type(login, R.id.connection_passwordEditText, senha);
        click(login, R.id.connection_entrar);
        return login;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Runs the main thread's queue and, unless the server is held, waits for every answer. */
    public static void idle() {
        do {
            while (!held && requests.get() > 0) Thread.yield();
            shadowOf(Looper.getMainLooper()).idle();
        } while (!held && requests.get() > 0);
    }

    /** Runs action while the server holds its answer: the screen must be back with the request out. */
    public <T> T held(Supplier<T> action) {
        T result;
        synchronized (stub) {
            held = true;
            try {
                result = action.get();
            } finally {
                held = false;
            }
            assertEquals("the screen waited for the server", 1, requests.get());
        }
        idle();
        return result;
    }

    public void held(Runnable action) {
        held(() -> {
            action.run();
            return null;
        });
    }

    /** The next screen started, past the permission requests. */
    public static Intent next(Activity activity) {
        Intent next;
        do next = shadowOf(activity).getNextStartedActivity(); while (next != null && PERMISSIONS.equals(next.getAction()));
        return next;
    }

    public static String started(Activity activity) {
        Intent next = next(activity);
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Hands a result back to the screen that asked for one, as the scanner or speech app does. */
    public static Intent answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult asked;
        do asked = shadowOf(activity).getNextStartedActivityForResult(); while (PERMISSIONS.equals(asked.intent.getAction()));
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
        return asked.intent;
    }

    /** Types into the latest dialog's text field, if given, and presses its positive button. */
    public static void confirm(String typed) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (typed != null) find(dialog.getWindow().getDecorView(), EditText.class).setText(typed);
        Button yes = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
        yes.performClick();
        idle();
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
