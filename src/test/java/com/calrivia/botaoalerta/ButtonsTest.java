/*
 * Robolectric tests for the button screens: the list in BellsActivity and the add, edit, delete,
 * alert and share flows of CadBellActivity, run against the stub from the Backend rule. Before
 * each test the camera permission is granted and Ana registers and logs in, so every screen opens
 * with a stored user. Buttons are seeded through the stub's botoes path with Ana's token, and
 * results are read back from the stub's buttons, codes and pushed lines. Scanner and speech
 * results are handed back with answer, and dialogs are filled and accepted with confirm.
 */
package com.calrivia.botaoalerta;

import static com.calrivia.botaoalerta.Backend.answer;
import static com.calrivia.botaoalerta.Backend.click;
import static com.calrivia.botaoalerta.Backend.confirm;
import static com.calrivia.botaoalerta.Backend.idle;
import static com.calrivia.botaoalerta.Backend.next;
import static com.calrivia.botaoalerta.Backend.started;
import static com.calrivia.botaoalerta.Backend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrivia.botaoalerta.controller.BellsActivity;
import com.calrivia.botaoalerta.controller.CadBellActivity;
import com.calrivia.botaoalerta.model.Usuario;
import com.google.firebase.iid.FirebaseInstanceId;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {

    @Rule
    public Backend backend = new Backend();

    private final Context app = RuntimeEnvironment.getApplication();
    private Usuario ana;

    @Before
    public void anaLogsIn() throws Exception {
        // The camera permission is granted before any screen starts; permission requests that
        // still appear are skipped by next and answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Ana's stored user supplies the auth token that addButton sends.
        ana = backend.loggedIn("ana@x.com", "Ana");
    }

    private void addButton(String nome, String serial, String codigo) throws Exception {
        // Posts the button straight to the stub as the app would, with the phrase fixed to socorro
        // and notif_bot_off to N; the values are not encoded, so callers pass plain ones.
        backend.call("/botoes", "email=ana@x.com&nome=" + nome + "&serial=" + serial + "&fcm_id=f&notif_bot_off=N&string_voz=socorro&codigo=" + codigo, ana.getAUTH_TOKEN());
    }

    /**
     * Idling after setup lets the list request answer before any row is read.
     */
    private static BellsActivity bells(boolean onlyAlert) {
        BellsActivity bells = Robolectric.buildActivity(BellsActivity.class, new Intent().putExtra("only_alert", onlyAlert)).setup().get();
        idle();
        return bells;
    }

    private static View row(BellsActivity bells, int position, int id) {
        RecyclerView list = bells.findViewById(R.id.bells_recyclerView);
        // findViewHolderForAdapterPosition gives null for a row not laid out, which here ends in a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static int rows(BellsActivity bells) {
        return ((RecyclerView) bells.findViewById(R.id.bells_recyclerView)).getAdapter().getItemCount();
    }

    private static CadBellActivity edit(BellsActivity bells, int position) {
        row(bells, position, R.id.btnEditar).performClick();
        // The edit screen is built from the intent the row started, so it receives that row's
        // extras.
        return Robolectric.buildActivity(CadBellActivity.class, next(bells)).setup().get();
    }

    private static void scan(CadBellActivity cad, String serial) {
        click(cad, R.id.QRbutton);
        // The serial comes back as SCAN_RESULT, and the asked screen must be the barcode
        // CaptureActivity.
        Intent asked = answer(cad, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", serial));
        assertEquals(CaptureActivity.class.getName(), asked.getComponent().getClassName());
    }

    @Test
    public void listShowsButtonsWithStatusAndReloadsEveryMinute() throws Exception {
        addButton("Sala", "S1", "C1");
        addButton("Cozinha", "S2", "C2");
        // Only S1 is set online; the second row is expected to show OFFLINE.
        backend.stub.bySerial("S1").status_api = "ONLINE";
        // held shows the list request runs off the main thread while the screen is already up.
        BellsActivity bells = backend.held(() -> bells(false));

        assertEquals("Sala", ((TextView) row(bells, 0, R.id.bell_labelTextView)).getText().toString());
        TextView online = (TextView) row(bells, 0, R.id.bell_statusTextView);
        assertEquals("ONLINE", online.getText().toString());
        // Online text is drawn in colorVerde, offline in colorPrimaryText.
        assertEquals(app.getColor(R.color.colorVerde), online.getCurrentTextColor());
        TextView offline = (TextView) row(bells, 1, R.id.bell_statusTextView);
        assertEquals("OFFLINE", offline.getText().toString());
        assertEquals(app.getColor(R.color.colorPrimaryText), offline.getCurrentTextColor());
        assertEquals(View.INVISIBLE, bells.findViewById(R.id.bells_noBellsTextView).getVisibility());

        addButton("Quarto", "S3", "C3");
        // Advancing the main looper one minute fires the periodic reload, which must pick up the
        // button added after the first load.
        shadowOf(bells.getMainLooper()).idleFor(Duration.ofMinutes(1));
        idle();
        assertEquals(3, rows(bells));

        // The floating button opens CadBellActivity to add a button.
        click(bells, R.id.floatingActionButton);
        assertEquals(CadBellActivity.class.getName(), started(bells));
    }

    @Test
    public void emptyListShowsItsTextAndOnlyAlertHidesEditAndShare() throws Exception {
        // With no buttons the empty text is VISIBLE; with one it turns INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, bells(false).findViewById(R.id.bells_noBellsTextView).getVisibility());

        addButton("Sala", "S1", "C1");
        BellsActivity alertOnly = bells(true);
        assertEquals(View.INVISIBLE, alertOnly.findViewById(R.id.bells_noBellsTextView).getVisibility());
        // In alert-only mode each row hides edit and share and keeps only the alert button.
        assertEquals(View.GONE, row(alertOnly, 0, R.id.btnEditar).getVisibility());
        assertEquals(View.GONE, row(alertOnly, 0, R.id.btnCompartilhar).getVisibility());
        assertEquals(View.VISIBLE, row(alertOnly, 0, R.id.btnAlerta).getVisibility());
        assertEquals(View.VISIBLE, row(bells(false), 0, R.id.btnEditar).getVisibility());
    }

    @Test
    public void addButtonWithScannedSerialAndDictatedPhrase() throws Exception {
        CadBellActivity cad = Robolectric.buildActivity(CadBellActivity.class).setup().get();
        // A new button has nothing to delete, so the delete button is GONE.
        assertEquals(View.GONE, cad.findViewById(R.id.excluir_btn).getVisibility());
        // The & in the name and the = and % in the phrase must be form-encoded to reach the stub
        // unchanged.
        type(cad, R.id.nomeEditText, "Sala & Copa");
        type(cad, R.id.codigoEditText, "C1");
        scan(cad, "S1");
        click(cad, R.id.btn_voz);
        // The speech result carries two candidates; the field must hold the first.
        answer(cad, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("socorro = 100%", "socorra"))));
        assertEquals("socorro = 100%", ((TextView) cad.findViewById(R.id.palavraVozEditText)).getText().toString());

        backend.held(() -> click(cad, R.id.button));
        assertEquals("Botão cadastrado com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(cad.isFinishing());
        BackendStub.Button saved = backend.stub.bySerial("S1");
        assertEquals("Sala & Copa", saved.nome);
        assertEquals("C1", saved.codigo);
        assertEquals("socorro = 100%", saved.string_voz);
        // The owner is saved with this device's Firebase instance token as fcm_id.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), saved.dono.fcm_id);
    }

    @Test
    public void addRefusesEmptyNameAndTakenSerialAndReportsCancelledScan() throws Exception {
        addButton("Sala", "S1", "C1");
        CadBellActivity cad = Robolectric.buildActivity(CadBellActivity.class).setup().get();
        // Saving with an empty name is refused on the device with the name field's message.
        click(cad, R.id.button);
        assertEquals(app.getString(R.string.campo_obrigatorio, app.getString(R.string.name)), ShadowToast.getTextOfLatestToast());

        type(cad, R.id.nomeEditText, "Cozinha");
        click(cad, R.id.QRbutton);
        // A cancelled scan shows nao_foi_possivel_escanear and leaves the screen open for another
        // scan.
        answer(cad, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.nao_foi_possivel_escanear), ShadowToast.getTextOfLatestToast());
        scan(cad, "S1");
        click(cad, R.id.button);
        // S1 already exists, so the server refuses it, the screen stays open and the stub still
        // holds one button.
        assertEquals("Serial já cadastrado", ShadowToast.getTextOfLatestToast());
        assertFalse(cad.isFinishing());
        assertEquals(1, backend.stub.buttons.size());
    }

    @Test
    public void editButtonFromListRow() throws Exception {
        addButton("Sala", "S1", "C1");
        CadBellActivity cad = edit(bells(false), 0);
        assertEquals("Sala", ((TextView) cad.findViewById(R.id.nomeEditText)).getText().toString());
        type(cad, R.id.nomeEditText, "Sala & estar");
        // held shows the update request runs off the main thread before the screen closes.
        backend.held(() -> click(cad, R.id.button));
        assertTrue(cad.isFinishing());
        assertEquals("Sala & estar", backend.stub.bySerial("S1").nome);
    }

    @Test
    public void deleteButtonAfterConfirming() throws Exception {
        addButton("Sala", "S1", "C1");
        CadBellActivity cad = edit(bells(false), 0);
        click(cad, R.id.excluir_btn);
        // Delete takes effect only after the confirmation dialog's yes; then the screen opens
        // BellsActivity and closes.
        confirm(null);
        assertEquals(BellsActivity.class.getName(), started(cad));
        assertTrue(cad.isFinishing());
        assertTrue(backend.stub.buttons.isEmpty());
    }

    @Test
    public void fireAlertFromRowAndFromEditScreen() throws Exception {
        addButton("Sala", "S1", "C1");
        BellsActivity bells = bells(true);
        row(bells, 0, R.id.btnAlerta).performClick();
        // The alert button opens a dialog for the message; confirm types it and presses yes, and
        // the &, = and % in it test the encoding.
        backend.held(() -> confirm("Socorro & ajuda = 100%"));
        assertEquals("Alerta enviado para 1 usuário(s)", ShadowToast.getTextOfLatestToast());
        // The stub's first pushed line is this alert's push, with the button's name and the typed
        // message under data.
        JSONObject data = backend.pushed().get(0).getJSONObject("data");
        assertEquals("Sala", data.getString("nm_botao"));
        assertEquals("Socorro & ajuda = 100%", data.getString("mensagem"));

        CadBellActivity cad = edit(bells(false), 0);
        // The edit screen has its own alert button, which sends the second push.
        click(cad, R.id.btnAlerta);
        backend.held(() -> confirm("Outra vez + já"));
        assertEquals("Outra vez + já", backend.pushed().get(1).getJSONObject("data").getString("mensagem"));
    }

    /** Ana shares S1's code from her list; the code is what the share chooser sends. */
    private void shareCode() throws Exception {
        addButton("Sala", "S1", "C1");
        BellsActivity bells = bells(false);
        row(bells, 0, R.id.btnCompartilhar).performClick();
        // confirm with null presses yes without typing anything.
        confirm(null);
        Intent chooser = next(bells);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The code travels inside the chooser's EXTRA_INTENT as its EXTRA_TEXT.
        assertEquals("C1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    private CadBellActivity linkByCode(String code) {
        CadBellActivity cad = Robolectric.buildActivity(CadBellActivity.class).setup().get();
        // cadastrarViaCode opens the code dialog; confirm types the code and presses yes.
        cad.cadastrarViaCode();
        confirm(code);
        return cad;
    }

    @Test
    public void shareCodeThenAnotherUserLinksAndListsTheButton() throws Exception {
        shareCode();
        // Bia logs in on the same app, so her user is the stored one from here on.
        backend.loggedIn("bia@x.com", "Bia");
        CadBellActivity cad = linkByCode("C1");
        assertEquals(BellsActivity.class.getName(), started(cad));

        BellsActivity biaBells = bells(false);
        assertEquals("Sala", ((TextView) row(biaBells, 0, R.id.bell_labelTextView)).getText().toString());
        CadBellActivity notOwner = edit(biaBells, 0);
        // Bia does not own S1, so name, code and serial are hidden on her edit screen.
        for (int id : new int[]{R.id.nomeEditText, R.id.codigoEditText, R.id.serialEditText}) {
            assertEquals(View.GONE, notOwner.findViewById(id).getVisibility());
        }
        // S1 has exactly one linked user, Bia.
        assertEquals(1, backend.stub.bySerial("S1").linked.size());
    }

    @Test
    public void shareAndLinkErrors() throws Exception {
        shareCode();
        BellsActivity bells = bells(false);
        row(bells, 0, R.id.btnCompartilhar).performClick();
        confirm(null);
        // Sharing again while the code exists is refused by the server.
        assertEquals("Código de compartilhamento já existe", ShadowToast.getTextOfLatestToast());

        backend.loggedIn("bia@x.com", "Bia");
        // An unknown code opens no screen and shows botao_nencontrado.
        assertNull(started(linkByCode("C9")));
        assertEquals(app.getString(R.string.botao_nencontrado), ShadowToast.getTextOfLatestToast());
        // Moving the code's creation time back by CODE_VALIDITY_MS plus one millisecond makes it
        // expired.
        backend.stub.codes.get("C1").created -= BackendStub.CODE_VALIDITY_MS + 1;
        linkByCode("C1");
        assertEquals(app.getString(R.string.codigo_expirado), ShadowToast.getTextOfLatestToast());
        // Neither failed link added anyone to S1.
        assertTrue(backend.stub.bySerial("S1").linked.isEmpty());
    }
}
