/*
 * Screen for registering a new bell or editing one passed in the launching intent as the "bell"
 * parcelable extra. The bell field sets the mode: when it is null the save button registers, and
 * otherwise it edits, deletes, or sends an alert for that bell. Each server call builds a
 * URL-encoded form body, posts it through RetrieveHttp with the user's auth token, and reads
 * "status" and "message" from the JSON reply in a callback that shows a toast, finishes the
 * screen, or opens the bell list. Calls that show progress create a new dialog in the shared
 * progressDialog field, and their callback dismisses it. The QR scanner and speech recognizer
 * return through onActivityResult, which fills the serial and voice-word fields.
 */
package com.calrivia.botaoalerta.controller;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calrivia.botaoalerta.R;
import com.calrivia.botaoalerta.model.BellNew;
import com.calrivia.botaoalerta.model.Usuario;
import com.calrivia.botaoalerta.utils.RetrieveHttp;
import com.calrivia.botaoalerta.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CadBellActivity extends AppCompatActivity{
    /**
     * Logged-in user loaded in onCreate. It supplies the email, ID and auth token for every
     * request.
     */
    private Usuario usuario;

    private SharedPreferences prefs = null;

    /**
     * Replaced by each request that shows progress. The callback dismisses whatever dialog this
     * field holds when it runs.
     */
    private ProgressDialog progressDialog;

    private EditText nomeEditText;
    private EditText codigoEditText;
    private EditText palavraVozEditText;
    private EditText serialEditText;
    private Button buttonSalvar;
    private Button buttonQRCODE;
    private ImageView buttonAlerta;
    private FloatingActionButton excluir_btn;
    private TextView tv_alerta;
    private Button buttonBtnVoz;
    private FloatingActionButton viaCode;

    /**
     * Null means registration mode. It is set only from the "bell" extra, so it stays fixed for
     * the life of the screen.
     */
    private BellNew bell = null; // campainha

    /**
     * Request codes that tell results apart. REQUEST_SPEECH is matched in onActivityResult, and
     * REQUEST_CAMERA tags the camera permission request.
     */
    public static final int REQUEST_CAMERA = 102;
    public static final int REQUEST_SPEECH = 100;
    private Switch switch_notifica;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cad_bell);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        usuario = Utils.get_usuario(getApplicationContext());

        if (getSupportActionBar() != null){
            //adiciona botão go back
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Asks for camera permission as soon as the screen opens, so the QR button usually finds
        // it already granted.
        checkPermission();

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        nomeEditText = findViewById(R.id.nomeEditText);
        codigoEditText = findViewById(R.id.codigoEditText);
        serialEditText = findViewById(R.id.serialEditText);
        palavraVozEditText = findViewById(R.id.palavraVozEditText);
        buttonSalvar = findViewById(R.id.button);
        buttonQRCODE = findViewById(R.id.QRbutton);
        buttonAlerta = findViewById(R.id.btnAlerta);
        buttonBtnVoz = findViewById(R.id.btn_voz);
        excluir_btn = findViewById(R.id.excluir_btn);
        viaCode = findViewById(R.id.viaCode);
        tv_alerta = findViewById(R.id.tv_alerta);
        switch_notifica = findViewById(R.id.switch_notifica);

        // verificando se extras = [bell] == null , se não for null coloca os dados da campainha nos campos
        if (getIntent().getExtras() != null){
            // Edit mode: copies the bell's stored values into the fields so that saving sends them
            // back unchanged unless the user edits them.
            bell = getIntent().getParcelableExtra("bell");
            nomeEditText.setText(bell.getNOME());
            codigoEditText.setText(bell.getCODIGO());
            serialEditText.setText(bell.getSERIAL());
            palavraVozEditText.setText(bell.getSTRING_VOZ());
            // The switch is turned on only for the exact value "S". A null value leaves it in its
            // layout default.
            if (bell.getNOTIF_BOT_OFF() != null) {
                switch_notifica.setChecked(bell.getNOTIF_BOT_OFF().equals("S"));
            }

            // se for apenas compartilhado os campos serão bloqueados para alteração
            if (!Objects.equals(usuario.getID(), bell.getUSUARIODONO())) { // se o usuario logado não é o dono da campainha
                nomeEditText.setVisibility(View.GONE);
                codigoEditText.setVisibility(View.GONE);
                serialEditText.setVisibility(View.GONE);
            }

            switch_notifica.setVisibility(View.GONE);
            viaCode.setVisibility(View.GONE);
        }

        // Nothing is sent unless the name check passes. The same button then registers or edits
        // depending on whether a bell was loaded.
        buttonSalvar.setOnClickListener(view -> {
            if (validar_campos()){
                if (bell == null) {
                    cadastrarCampainha();
                } else {
                    editarCampainha();
                }
            }
        });

        // oculta o serial, a notificação e o cadastro via código
        serialEditText.setVisibility(View.GONE);
        // Runs in both modes after the extras block, so the serial field, the switch and the
        // share-code button are never visible. The serial is still filled by QR scans, and the
        // switch state is still sent as "S" or "N".
        switch_notifica.setVisibility(View.GONE);
        viaCode.setVisibility(View.GONE);

        buttonQRCODE.setOnClickListener(view -> {
            openCamera();
        });

        viaCode.setOnClickListener(view -> {
            cadastrarViaCode();
        });

        excluir_btn.setOnClickListener(view -> {
            excluir_botao();
        });

        buttonAlerta.setOnClickListener(view -> {
            alerta_botao();
        });

        // sem campainha (cadastro novo) os botões de alerta e exclusão ficam ocultos
        if (bell == null) {
            buttonAlerta.setVisibility(View.GONE);
            tv_alerta.setVisibility(View.GONE);
            excluir_btn.setVisibility(View.GONE);
        } else {
            // Inserts the bell's name into the alert label's format string.
            tv_alerta.setText(String.format(getString(R.string.disparar_alerta), bell.getNOME()));
        }

        buttonBtnVoz.setOnClickListener((view -> {
            // Free-form model: the recognizer returns any spoken text, not a fixed command set.
            // The result comes back under REQUEST_SPEECH.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            try{
                startActivityForResult(intent,REQUEST_SPEECH);

            }catch (ActivityNotFoundException e){
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.nao_suporta_fala_texto),Toast.LENGTH_SHORT).show();
            }
        }));

    }

    /**
     * Does nothing when CAMERA is already granted. Otherwise both branches request it with
     * REQUEST_CAMERA, and only the rationale case adds an explanatory toast first.
     */
    private void checkPermission(){
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){// check CAMERA permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.CAMERA)) {
                Toast.makeText(this, getString(R.string.nao_tem_permissao_camera), Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this, new String[]{
                                android.Manifest.permission.CAMERA},
                        REQUEST_CAMERA);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        }
    }

    /**
     * Starts a QR-only scan with camera 0 when permission is held. The scan result is handled in
     * onActivityResult under IntentIntegrator.REQUEST_CODE. Without permission it only asks again,
     * so the user must tap the button once more after granting.
     */
    private void openCamera() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            integrator.setPrompt(getString(R.string.scan));
            integrator.setCameraId(0);
            integrator.initiateScan();
        } else {
            checkPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){

            case REQUEST_SPEECH:{
                if (resultCode == RESULT_OK && data != null){
                    // Recognizer results come ordered by confidence, so index 0 is the best match
                    // and replaces any existing voice word.
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    palavraVozEditText.setText(result.get(0));
                }
                break;

            }
            case IntentIntegrator.REQUEST_CODE:{
                // Turns the scanner's raw result back into its contents. Null contents usually
                // means the scan was cancelled, which shows the "could not scan" toast instead of
                // changing the serial.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
                if (result != null){
                    if (result.getContents() != null) {
                        serialEditText.setText(result.getContents());
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.nao_foi_possivel_escanear), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

        }
    }

    /**
     * Registers a new bell. The field values are read before the connection check, so the request
     * uses the text present at the moment of the tap.
     */
    public void cadastrarCampainha() {

        String nome = nomeEditText.getText().toString();
        String codigo = codigoEditText.getText().toString();
        String serial = serialEditText.getText().toString();
        String string_voz = palavraVozEditText.getText().toString();
        String email = usuario.getEMAIL();
        // Sent unencoded because it can only be "S" or "N".
        String notif_bot_off = switch_notifica.isChecked() ? "S" : "N";

        // Offline, only a toast is shown. No dialog is opened and no request is made.
        if (Utils.verify_connection(getApplicationContext())){ // verifica se tem conexão com a internet

            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.authenticating);
            progressDialog.setMessage(getString(R.string.pleaseWait));
            // A cancelable dialog can be dismissed by the user while the request is still running.
            // The callback then calls dismiss on the already-closed dialog.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            //firebase - push notification
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {

                            if (task.isSuccessful()){
                                String fcm_id = task.getResult().getToken();

                                RetrieveHttp newretrieve = new RetrieveHttp();
                                // With name "Porta" and the switch off, the body reads
                                // "email=...&nome=Porta&serial=...&fcm_id=...&notif_bot_off=N&string_voz=...&codigo=...".
                                // Every free-text value goes through Utils.encode.
                                String body = "email="+Utils.encode(email)+"&nome="+Utils.encode(nome)+"&serial="+Utils.encode(serial)+"&fcm_id="+
                                        Utils.encode(fcm_id)+"&notif_bot_off="+notif_bot_off+"&string_voz="+Utils.encode(string_voz)+
                                        "&codigo="+Utils.encode(codigo);
                                // The status is read once the answer has arrived. A null result falls into the
                                // NullPointerException catch below and shows the generic server error.
                                newretrieve.send(new String[]{getString(R.string.servidor_key)+"/botoes", "POST", body, usuario.getAUTH_TOKEN()}, obj -> {
                                    try{
                                        // JSONObject.get throws JSONException when a key is
                                        // absent, so a reply without both "status" and "message"
                                        // shows the generic error even if the request succeeded.
                                        int status =  (int)  obj.get("status");
                                        String message = (String) obj.get("message");

                                        switch (status) {
                                            // sucesso
                                            case 1 : {
                                                // Status 1 closes the screen, returning to whatever
                                                // activity opened it.
                                                Toast.makeText(getApplicationContext(), String.format(getString(R.string.sucesso),getString(R.string.bell)), Toast.LENGTH_LONG).show();
                                                finish();
                                                break;
                                            }
                                            // ja existe
                                            case 2 : {
                                                // Status 2 shows the server's own message text
                                                // rather than a local string.
                                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                                break;
                                            }
                                            default: {
                                                Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                                                break;
                                            }
                                        }

                                    } catch (JSONException | NullPointerException e) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    } finally {
                                        // The finally block closes the progress dialog on success,
                                        // on a known status and after a caught parse error.
                                        progressDialog.dismiss();
                                    }
                                    System.out.println(obj);
                                });
                            } else {
                                // When the token cannot be obtained, the dialog is closed with no
                                // message and no request is sent.
                                progressDialog.dismiss();
                            }
                        }
                    }); // push notification
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the loaded bell, which must be non-null. It is reached only when onCreate found one.
     * Unlike registration it needs no push token and posts straight to /editBotao with the bell's
     * id_botao.
     */
    public void editarCampainha() {
        String nome = nomeEditText.getText().toString();
        String codigo = codigoEditText.getText().toString();
        String serial = serialEditText.getText().toString();
        String string_voz = palavraVozEditText.getText().toString();
        String email = usuario.getEMAIL();
        String ID_BOTAO = bell.getID_BOTAO();
        String notif_bot_off = switch_notifica.isChecked() ? "S" : "N";
        if (Utils.verify_connection(getApplicationContext())){ // verifica se tem conexão com a internet
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.authenticating);
            progressDialog.setMessage(getString(R.string.pleaseWait));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            RetrieveHttp newretrieve = new RetrieveHttp();
            String body = "email="+Utils.encode(email)+"&nome="+Utils.encode(nome)+"&serial="+Utils.encode(serial)+"&id_botao="+Utils.encode(ID_BOTAO)+"&notif_bot_off="+notif_bot_off
                    +"&string_voz="+Utils.encode(string_voz)+"&codigo="+Utils.encode(codigo);
            newretrieve.send(new String[]{getString(R.string.servidor_key)+"/editBotao", "POST", body, usuario.getAUTH_TOKEN()}, obj -> {
                try{
                    int status =  (int) obj.get("status");
                    String message = (String) obj.get("message");

                    switch (status) {
                        case 1 : {
                            // Success finishes the screen silently, with no confirmation toast.
                            finish();
                            break;
                        }
                        case 2 : {
                            // Status 2 ignores the server message and builds a local "already
                            // exists" text from the bell and serial labels.
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.ja_existe_dado),getString(R.string.bell),getString(R.string.serial)), Toast.LENGTH_LONG).show();
                            break;
                        }
                        default: Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException | NullPointerException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } finally {
                    progressDialog.dismiss();
                }
                System.out.println(obj);
            });
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Claims a bell shared by someone else using a share code typed into a dialog. The user's
     * email is captured when the dialog is built, and the code is read only when "yes" is pressed.
     */
    public void cadastrarViaCode() {
        String email = usuario.getEMAIL();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.codigo_compartilhamento));

        final EditText input = new EditText(this);
        input.setInputType( InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String cod_str = input.getText().toString();

                // No progress dialog is shown here, so there is nothing to dismiss in the
                // callback. A failed token fetch ends silently because its task has no else
                // branch.
                if (Utils.verify_connection(getApplicationContext())) { // verifica se tem conexão com a internet

                    //firebase - push notification
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(@NonNull Task<InstanceIdResult> task) {

                                    if (task.isSuccessful()){
                                        String fcm_id = task.getResult().getToken();

                                        RetrieveHttp newretrieve = new RetrieveHttp();
                                        // The code is sent as typed, including an empty string,
                                        // and the server decides whether it matches a bell.
                                        String body = "email="+Utils.encode(email)+"&cod_str="+Utils.encode(cod_str)+"&fcm_id="+Utils.encode(fcm_id);
                                        newretrieve.send(new String[]{getString(R.string.servidor_key)+"/compartilhamento", "POST", body, usuario.getAUTH_TOKEN()}, obj -> {
                                            try{
                                                int status =  (int)  obj.get("status");
                                                String message = (String) obj.get("message");

                                                switch (status) {

                                                    // Statuses: 1 opens the bell list on top of this
                                                    // screen without finishing it, 2 means no bell
                                                    // matched, 3 means the code has expired, and any
                                                    // other value shows the generic error.
                                                    case 1: {
                                                        Intent t = new Intent(CadBellActivity.this, BellsActivity.class);
                                                        startActivity(t);
                                                        break;
                                                    }
                                                    case 2: {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.botao_nencontrado), Toast.LENGTH_LONG).show();
                                                        break;
                                                    }
                                                    case 3: {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.codigo_expirado), Toast.LENGTH_LONG).show();
                                                        break;
                                                    }
                                                    default:
                                                        Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();

                                                }
                                            } catch (JSONException | NullPointerException e) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                                                e.printStackTrace();
                                            }
                                            System.out.println(obj);
                                        });
                                    }
                                }
                            }); // push notification
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
                }
            }
        });


        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing the dialog is the only effect. No request is made.
                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * Deletes the loaded bell after a yes/no confirmation. The ID and email are read when the
     * dialog is built, and bell is non-null here because the delete button is hidden in
     * registration mode.
     */
    public void excluir_botao(){

        String id_botao = bell.getID_BOTAO();
        String email = usuario.getEMAIL();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.deseja_excluir));

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (Utils.verify_connection(getApplicationContext())) { // verifica se tem conexão com a internet

                    // The explicit CadBellActivity.this is needed because this code runs inside an
                    // anonymous listener, where plain "this" is the listener.
                    progressDialog = new ProgressDialog(CadBellActivity.this);
                    progressDialog.setTitle(R.string.authenticating);
                    progressDialog.setMessage(getString(R.string.pleaseWait));
                    progressDialog.setCancelable(true);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

                    RetrieveHttp newretrieve = new RetrieveHttp();
                    // The user's ID is sent alongside the email, so the server can check the
                    // requester against the bell.
                    String body = "id_botao="+Utils.encode(id_botao)+"&email="+Utils.encode(email)+"&id="+Utils.encode(usuario.getID());
                    newretrieve.send(new String[]{getString(R.string.servidor_key)+"/excluir_botao", "POST", body, usuario.getAUTH_TOKEN()}, obj -> {
                        try{
                            int status =  (int)  obj.get("status");
                            String message = (String) obj.get("message");

                            switch (status) {

                                case 1: {
                                    // Success opens the bell list and finishes this screen, so
                                    // going back does not return to the deleted bell. Every other
                                    // status shows the generic error.
                                    Intent t = new Intent(CadBellActivity.this, BellsActivity.class);
                                    startActivity(t);
                                    finish();
                                    break;
                                }

                                default:
                                    Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException | NullPointerException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        } finally {
                            progressDialog.dismiss();
                        }
                        System.out.println(obj);
                    });
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
                }
            }
        });


        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    /**
     * Sends an alert with an optional typed message to the loaded bell. The dialog is the platform
     * one, not the androidx one used elsewhere, and it cannot be dismissed by tapping outside, so
     * one of its two buttons must be pressed.
     */
    public void alerta_botao(){

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(CadBellActivity.this);
        builder.setTitle(String.format(getString(R.string.disparar_alerta),bell.getNOME()));
        builder.setCancelable(false);
        LinearLayout layout = new LinearLayout(CadBellActivity.this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText in_mensagem = new EditText(CadBellActivity.this);
        in_mensagem.setInputType(InputType.TYPE_CLASS_TEXT);
        in_mensagem.setHint(getString(R.string.digite_mensagem));
        layout.addView(in_mensagem);
        builder.setView(layout);

        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String mensagem = in_mensagem.getText().toString();

                if (Utils.verify_connection(getApplicationContext())) { // verifica se tem conexão com a internet

                    // This dialog sets only a title, unlike the other requests, which also set a
                    // message.
                    progressDialog = new ProgressDialog(CadBellActivity.this);
                    progressDialog.setTitle(R.string.pleaseWait);
                    progressDialog.setCancelable(true);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

                    RetrieveHttp newretrieve = new RetrieveHttp();
                    // The serial comes from the stored bell rather than the hidden serial field,
                    // so a QR scan made on this screen does not change the alert target. An empty
                    // message is still sent as "mensagem=".
                    String body = "serial="+Utils.encode(bell.getSERIAL())+"&id="+Utils.encode(usuario.getID())+"&mensagem="+Utils.encode(mensagem);
                    newretrieve.send(new String[]{getString(R.string.servidor_key)+"/alerta", "POST", body, usuario.getAUTH_TOKEN()}, obj -> {
                        try{
                            int status =  (int)  obj.get("status");
                            String message = (String) obj.get("message");

                            // The server's message is shown for every status value. Status must
                            // still be present, or the generic error path runs.
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        } catch (JSONException | NullPointerException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        } finally {
                            progressDialog.dismiss();
                        }
                        System.out.println(obj);
                    });
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
                }

            }
        });
        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Closes the dialog with no request sent.
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

    /**
     * Every menu item, including the toolbar's up arrow enabled in onCreate, closes the screen
     * before the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the name is checked. Code, serial and voice word may be empty when a bell is saved.
     */
    public boolean validar_campos(){
        return Utils.verifica_campo_vazio(nomeEditText, getString(R.string.name), getApplicationContext());
    }
}
