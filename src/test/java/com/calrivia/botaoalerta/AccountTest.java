/*
 * Robolectric tests that drive the login, registration, password reset and account editing screens
 * against the backend stub that the Backend rule starts for each test. Each test seeds the stub
 * either directly with call, posting as the app would, or through the screens, then presses
 * buttons with click, which runs the main looper and waits for requests in flight. held wraps a
 * click whose answer must arrive only after the screen has returned, which shows the request left
 * the main thread. Results are read from the next started screen, the latest toast, the stored
 * preferences and the stub's users map.
 */
package com.calrivia.botaoalerta;

import static com.calrivia.botaoalerta.Backend.click;
import static com.calrivia.botaoalerta.Backend.login;
import static com.calrivia.botaoalerta.Backend.started;
import static com.calrivia.botaoalerta.Backend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.calrivia.botaoalerta.controller.BellsActivity;
import com.calrivia.botaoalerta.controller.CadastrarActivity;
import com.calrivia.botaoalerta.controller.ConfigActivity;
import com.calrivia.botaoalerta.controller.EditarUsuarioActivity;
import com.calrivia.botaoalerta.controller.ListaRedeActivity;
import com.calrivia.botaoalerta.controller.LoginActivity;
import com.calrivia.botaoalerta.controller.MainActivity;
import com.calrivia.botaoalerta.controller.ResetPasswordActivity;
import com.calrivia.botaoalerta.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The rule starts the stub on port 8080 before each test and stops it after, so accounts from
     * one test are not seen by the next.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * The screens keep their preferences in this application's default store, so Utils.get_usuario
     * here reads what they stored.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherWithNoUserOpensLogin() {
        // With empty preferences nlogado reads true, so MainActivity starts LoginActivity and
        // finishes before inflating its layout.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), started(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginStoresUserAndOpensHomeScreens() throws Exception {
        // The account goes straight to the server with an empty phone, so only the login screen is
        // under test.
        backend.call("/cadastrar", "email=ana@x.com&senha=123&nome=Ana&telefone=&env_whatsapp=N", null);
        LoginActivity login = backend.held(() -> login("ana@x.com", "123"));
        assertEquals(MainActivity.class.getName(), started(login));
        assertEquals("Ana", Utils.get_usuario(app).getNOME());
        // The stored password must differ from the typed one; the default of 123 makes a missing
        // entry fail this check too.
        assertNotEquals("123", PreferenceManager.getDefaultSharedPreferences(app).getString("senha", "123"));

        // A second MainActivity now finds a stored user and nlogado false, so it stays open and
        // its buttons can be pressed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        click(main, R.id.main_alertaButton);
        // The intent is read directly rather than through started because its only_alert extra is
        // checked.
        Intent bells = shadowOf(main).getNextStartedActivity();
        assertEquals(BellsActivity.class.getName(), bells.getComponent().getClassName());
        assertTrue(bells.getBooleanExtra("only_alert", false));
        click(main, R.id.main_botoesButton);
        // A default of true makes a missing extra fail, so false must really have been sent.
        assertFalse(shadowOf(main).getNextStartedActivity().getBooleanExtra("only_alert", true));
        click(main, R.id.main_redeButton);
        assertEquals(ListaRedeActivity.class.getName(), started(main));
        click(main, R.id.main_contaButton);
        assertEquals(EditarUsuarioActivity.class.getName(), started(main));
    }

    @Test
    public void loginErrorsShowTheirMessage() throws Exception {
        backend.call("/cadastrar", "email=ana@x.com&senha=123&nome=Ana&telefone=&env_whatsapp=N", null);
        // Each login runs on a fresh LoginActivity and is judged by the latest toast alone.
        assertNull(started(login("ana@x.com", "999")));
        assertEquals(app.getString(R.string.incorrectPassword), ShadowToast.getTextOfLatestToast());
        login("bia@x.com", "123");
        assertEquals(app.getString(R.string.email_nencontrado), ShadowToast.getTextOfLatestToast());
        login("ana.x.com", "123");
        assertEquals(app.getString(R.string.invalidEmailText), ShadowToast.getTextOfLatestToast());
        login("ana@x.com", "");
        // campo_obrigatorio is a format string filled with the field's name, the way
        // Utils.verifica_campo_vazio builds it.
        assertEquals(app.getString(R.string.campo_obrigatorio, app.getString(R.string.senha)), ShadowToast.getTextOfLatestToast());
        // Dropping the active network makes Utils.verify_connection answer false, which the
        // sem_internet toast reports.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login("ana@x.com", "123");
        assertEquals(app.getString(R.string.sem_internet), ShadowToast.getTextOfLatestToast());
        // None of the failed logins stored a user.
        assertNull(Utils.get_usuario(app));
    }

    @Test
    public void registerCreatesAccountAndReturnsToLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The back button of the login screen opens registration.
        click(login, R.id.connection_backButton);
        assertEquals(CadastrarActivity.class.getName(), started(login));

        CadastrarActivity cadastrar = fillRegistration("ana@x.com", "123", "123");
        // The field holds the masked form of the typed digits: 11987654321 becomes (11)
        // 98765-4321.
        assertEquals("(11) 98765-4321", ((EditText) cadastrar.findViewById(R.id.connection_telefoneEditText)).getText().toString());
        backend.held(() -> click(cadastrar, R.id.connection_entrar));
        assertEquals("Usuário cadastrado com sucesso", ShadowToast.getTextOfLatestToast());
        // Registration stores a password in preferences too, and it must not be the plain one.
        assertNotEquals("123", PreferenceManager.getDefaultSharedPreferences(app).getString(ConfigActivity.PREF_SENHA, "123"));
        assertEquals(LoginActivity.class.getName(), started(cadastrar));
        assertEquals("Ana", backend.stub.users.get("ana@x.com").nome);
        // The server receives the phone in its masked form, as the field shows it.
        assertEquals("(11) 98765-4321", backend.stub.users.get("ana@x.com").telefone);
    }

    @Test
    public void registerRefusesTakenEmailAndDifferentPasswords() throws Exception {
        // A mismatched confirmation is refused by the screen, so no user reaches the stub.
        click(fillRegistration("ana@x.com", "123", "124"), R.id.connection_entrar);
        assertEquals(app.getString(R.string.invalidPasswordText), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.stub.users.isEmpty());

        backend.call("/cadastrar", "email=ana@x.com&senha=123&nome=Ana&telefone=&env_whatsapp=N", null);
        CadastrarActivity again = fillRegistration("ana@x.com", "456", "456");
        click(again, R.id.connection_entrar);
        assertEquals("Usuário já existe", ShadowToast.getTextOfLatestToast());
        assertNull(started(again));
        // The second registration with the same e-mail opened no screen and left the first
        // password on the server.
        assertEquals("123", backend.stub.users.get("ana@x.com").senha);
    }

    /**
     * Name and phone are fixed, so callers vary only the e-mail and the two passwords.
     */
    private CadastrarActivity fillRegistration(String email, String senha, String confirmacao) {
        CadastrarActivity cadastrar = Robolectric.buildActivity(CadastrarActivity.class).setup().get();
        type(cadastrar, R.id.connection_nomeEditText, "Ana");
        type(cadastrar, R.id.connection_emailEditText, email);
        type(cadastrar, R.id.connection_telefoneEditText, "11987654321");
        type(cadastrar, R.id.connection_passwordEditText, senha);
        type(cadastrar, R.id.connection_passwordConfEditText, confirmacao);
        return cadastrar;
    }

    @Test
    public void resetPasswordMailsANewOneForKnownEmailOnly() throws Exception {
        backend.call("/cadastrar", "email=ana@x.com&senha=123&nome=Ana&telefone=&env_whatsapp=N", null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen's next button opens password reset.
        click(login, R.id.connection_nextButton);
        assertEquals(ResetPasswordActivity.class.getName(), started(login));

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.connection_emailEditText, "bia@x.com");
        // click waits for the answer, so the toast is already shown when it returns.
        click(reset, R.id.connection_entrar);
        assertEquals(app.getString(R.string.email_nencontrado), ShadowToast.getTextOfLatestToast());

        type(reset, R.id.connection_emailEditText, "ana@x.com");
        click(reset, R.id.connection_entrar);
        assertEquals("Nova senha enviada para ana@x.com", ShadowToast.getTextOfLatestToast());
        assertTrue(reset.isFinishing());
        // The stub prints the reset mail as a JSON line; its senha field holds the new password,
        // which must then log in.
        String novaSenha = backend.pushed().get(0).getString("senha");
        assertEquals(MainActivity.class.getName(), started(login("ana@x.com", novaSenha)));
    }

    @Test
    public void editAccountChangesNameAndPassword() throws Exception {
        // loggedIn registers with password 123 and logs in through the screen, so 123 is the
        // current password below.
        backend.loggedIn("ana@x.com", "Ana");
        EditarUsuarioActivity edit = Robolectric.buildActivity(EditarUsuarioActivity.class).setup().get();
        // The e-mail field is filled from the stored user.
        assertEquals("ana@x.com", ((EditText) edit.findViewById(R.id.email)).getText().toString());
        type(edit, R.id.nome, "Ana Maria");
        type(edit, R.id.senhaAtual, "123");
        type(edit, R.id.novaSenha, "456");
        type(edit, R.id.confirmNovaSenha, "456");
        backend.held(() -> click(edit, R.id.enviar));
        assertEquals("Dados atualizados", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), started(edit));
        assertEquals("Ana Maria", backend.stub.users.get("ana@x.com").nome);
        // Reaching MainActivity with 456 shows the server changed the password, not only the name.
        assertEquals(MainActivity.class.getName(), started(login("ana@x.com", "456")));
    }

    @Test
    public void editAccountRefusesWrongCurrentPasswordBeforeAnyRequest() throws Exception {
        backend.loggedIn("ana@x.com", "Ana");
        EditarUsuarioActivity edit = Robolectric.buildActivity(EditarUsuarioActivity.class).setup().get();
        type(edit, R.id.senhaAtual, "999");
        type(edit, R.id.novaSenha, "456");
        type(edit, R.id.confirmNovaSenha, "456");
        click(edit, R.id.enviar);
        assertEquals("Senha atual não confere!", ShadowToast.getTextOfLatestToast());
        // The stub still holds 123, so no change reached the server.
        assertEquals("123", backend.stub.users.get("ana@x.com").senha);
    }
}
