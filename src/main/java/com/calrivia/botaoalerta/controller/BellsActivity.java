/*
 * Shows the signed-in user's alert buttons in a list fetched from the server. The list refreshes
 * every minute while the screen is in the foreground, and the user can fire an alert, share a
 * button's code or open the edit screen. load posts the user's email and token to the getBotoes
 * endpoint, turns the returned data array into BellNew objects with Gson, and rebuilds the
 * RecyclerView with a fresh BellAdapter. Each row's buttons call alerta_botao or share_codigo, or
 * open CadBellActivity, with the bell at the tapped position. The progressDialog field is shared
 * by load and alerta_botao, and the only_alert flag set in onCreate decides whether rows show
 * their edit and share buttons.
 */
package com.calrivia.botaoalerta.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivia.botaoalerta.R;
import com.calrivia.botaoalerta.model.BellNew;
import com.calrivia.botaoalerta.model.Usuario;
import com.calrivia.botaoalerta.utils.RetrieveHttp;
import com.calrivia.botaoalerta.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BellsActivity extends AppCompatActivity {

    private RecyclerView bellsRecyclerView;
    private ProgressDialog progressDialog;
    private FloatingActionButton floatingActionButton;
    private Usuario usuario;
    private SharedPreferences preferences;
    /**
     * Last list parsed from the server; it starts null and is only reassigned when a response
     * yields a data array, so a failed parse leaves the previous list in place for the rebuild
     * below.
     */
    private List<BellNew> bellsList;
    /**
     * True when the launching intent asks for alert-only mode; rows then hide their edit and share
     * buttons.
     */
    private boolean only_alert = false;

    /**
     * Used both for the first delay after onResume and for every repeat, so with 60000 the list
     * reloads once a minute.
     */
    private static int TEMPO = 60000; //Tempo em milissegundos = 1 min
    /**
     * Self-rescheduling refresh: each run reloads the list and then posts itself again TEMPO
     * later, so the chain keeps going until its callbacks are removed from handler.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            load();
            handler.postDelayed(runnable, TEMPO);
        }
    };
    /**
     * Static, so it is shared by every instance of this activity; onResume replaces it with a new
     * Handler, which takes the looper of the main thread where onResume runs.
     */
    private static Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bells);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Logged-in user whose email, ID and auth token go into every request this screen sends.
        usuario = Utils.get_usuario(getBaseContext());

        floatingActionButton = findViewById(R.id.floatingActionButton);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BellsActivity.this, CadBellActivity.class);
                startActivity(intent);
            }
        });

        // The default of false also applies when other extras exist but only_alert is absent.
        if (getIntent().getExtras() != null) {
            only_alert = getIntent().getBooleanExtra("only_alert", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
            // Loads at once on every resume, including on return from CadBellActivity; the
            // runnable then takes over one TEMPO later.
            load();
            // A new Handler for each resume; onPause removes the runnable from it, so the refresh
            // chain stops while the screen is not in the foreground.
            handler = new Handler();
            handler.postDelayed(runnable, TEMPO);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove todos os callbacks registrados atualmente Runnable da fila de mensagens (MessageQueue)
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remove todos os callbacks registrados atualmente Runnable da fila de mensagens (MessageQueue)
        handler.removeCallbacks(runnable);
    }

    /**
     * Fetches the user's buttons and rebuilds the list; when offline it only shows a toast and
     * leaves the current list untouched.
     */
    public void load() {
        if (Utils.verify_connection(getApplicationContext())) {

            // A new dialog on each call, stored in the field that the response callback later
            // dismisses.
            progressDialog = new ProgressDialog(BellsActivity.this);
            progressDialog.setTitle(R.string.authenticating);
            progressDialog.setMessage(getString(R.string.pleaseWait));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            RetrieveHttp retrieveHttp = new RetrieveHttp();
            // The answer is taken below once the request has returned or failed; a null response ends
            // in the NullPointerException branch, and the dismiss in finally runs either way.
            retrieveHttp.send(new String[]{getString(R.string.servidor_key) + "/getBotoes", "POST", "email=" + Utils.encode(usuario.getEMAIL()), usuario.getAUTH_TOKEN()}, jsonObject -> {
                JSONArray jsonArray = new JSONArray();

                try {
                    String message = (String) jsonObject.get("message");
                    jsonArray = (JSONArray) jsonObject.get("data");

                    if (jsonArray != null) {
                        //Deserialize the json response to get the lista
                        Gson gson = new Gson();
                        Type tipoLista = new TypeToken<List<BellNew>>() {
                        }.getType();
                        // The type token lets Gson map each array element to a BellNew; an empty
                        // array yields an empty list rather than null.
                        bellsList = gson.fromJson(jsonArray.toString(), tipoLista);
                    }
                } catch (JSONException | NullPointerException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } finally {
                    progressDialog.dismiss();
                }
                System.out.println(jsonObject);
                //** RECYCLERVIEW **//
                //Get a reference to the RecyclerView
                bellsRecyclerView = findViewById(R.id.bells_recyclerView);

                //Set it's LayoutManager
                bellsRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

                //Initialize the adapter and set it to the RecyclerView - Aqui ele vai repassar a lista de objetos que serão agrupados no adpter
                BellAdapter bellAdapter = new BellAdapter(this, bellsList);

                // Inside the lambda, this is the activity, so the adapter gets the activity as its
                // context; a new adapter and layout manager are set on every load, so each refresh
                // redraws the whole list.
                bellsRecyclerView.setAdapter(bellAdapter);

                TextView textView = findViewById(R.id.bells_noBellsTextView);

                // Label rule: a non-empty list hides it, an empty list shows it, and a null list
                // (no successful load yet) keeps it invisible. E.g. a data array of [] gives size
                // 0, so the label appears.
                if (bellsList != null) {
                    textView.setVisibility(bellsList.size() > 0 ? View.INVISIBLE : View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }
            });


        }else{
            Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, including the toolbar's up arrow enabled in onCreate, closes the
        // screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation, then registers codigo for the given serial with the server and, when
     * the server answers status 1, opens the system share chooser with the code as text.
     */
    public void share_codigo(final String codigo, final String serial){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.compartilhar));

        builder.setMessage(getString(R.string.compartilhar_como) + " " + codigo + " ?");

        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Connectivity is checked again when the user confirms, since it may have changed
                // while the dialog was open.
                if (Utils.verify_connection(getApplicationContext())) {
                    RetrieveHttp retrieveHttp = new RetrieveHttp();

                    retrieveHttp.send(new String[]{getString(R.string.servidor_key) + "/codigos", "POST",
                            "email=" + Utils.encode(usuario.getEMAIL()) + "&cod_str=" + Utils.encode(codigo) + "&serial=" + Utils.encode(serial), usuario.getAUTH_TOKEN()}, jsonObject -> {
                        try {
                            int status = (int) jsonObject.get("status");

                            String message = (String) jsonObject.get("message");

                            System.out.println(jsonObject);

                            // Status 1 opens sharing; 2 shows the already-exists message built
                            // from the ja_existe pattern with the share-code label; any other
                            // value is reported as a server error.
                            switch (status) {
                                case 1:
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    // E.g. serial ABC123 gives a subject made of the
                                    // compartilhamento_do text, a space and ABC123.
                                    String subject = getString(R.string.compartilhamento_do) + " " + serial;
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, codigo);
                                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.compartilhar_via)));
                                    break;
                                case 2:
                                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.ja_existe), getString(R.string.codigo_compartilhamento)), Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                                    break;
                            }
                        } catch (JSONException | NullPointerException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a dialog with a free-text message field; on confirmation it posts the bell's serial,
     * the user's ID and that message to the alerta endpoint, then shows the server's message as a
     * toast.
     */
    public void alerta_botao(final BellNew bell) {

        final EditText in_mensagem;

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle(String.format(getString((R.string.disparar_alerta)), bell.getNOME()));

        // Not cancelable, so back or a tap outside does not close it; only the two buttons do.
        builder.setCancelable(false);


        // Vertical layout holding the message input field
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        in_mensagem = new EditText(this);
        in_mensagem.setInputType(InputType.TYPE_CLASS_TEXT);
        in_mensagem.setHint(getString(R.string.digite_mensagem));

        layout.addView(in_mensagem);

        builder.setView(layout);

        builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read when the positive button is pressed, so an empty field sends an empty
                // mensagem.
                String mensagem = in_mensagem.getText().toString();

                if (Utils.verify_connection(getApplicationContext())) {

                    // Stored in the same field load uses; the callback below dismisses whichever
                    // dialog the field holds when it runs.
                    progressDialog = new ProgressDialog(BellsActivity.this);
                    progressDialog.setTitle(R.string.pleaseWait);
                    progressDialog.setCancelable(true);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

                    RetrieveHttp retrieveHttp = new RetrieveHttp();
                    retrieveHttp.send(new String[]{getString(R.string.servidor_key) + "/alerta", "POST",
                            "serial=" + Utils.encode(bell.getSERIAL()) + "&id=" + Utils.encode(usuario.getID()) + "&mensagem=" + Utils.encode(mensagem), usuario.getAUTH_TOKEN()}, jsonObject -> {
                        try {
                            int status = (int) jsonObject.get("status");
                            String message = (String) jsonObject.get("message");

                            // The server's own message text is shown as is, whatever the status.
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        } catch (JSONException | NullPointerException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        } finally {
                            progressDialog.dismiss();
                        }
                        System.out.println(jsonObject);
                    });
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        android.app.AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Binds each BellNew to a bell_item row and wires its three buttons; it keeps the list it was
     * built with, so new data reaches the screen only through the new adapter that each load
     * creates.
     */
    private class BellAdapter extends RecyclerView.Adapter<BellAdapter.BellViewHolder> {

        private List<BellNew> bellsList;
        private Context context;

        BellAdapter(Context context, List<BellNew> bellsList) {

            this.context = context;
            this.bellsList = bellsList;
        }

        @Override
        public BellAdapter.BellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //Get a LayoutInflater object from the context
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            /*Create the layout from the template layout file using
            inflater and passing in the return above*/
            View view = inflater.inflate(R.layout.bell_item, parent, false);

            return new BellViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BellAdapter.BellViewHolder holder, int position) {
            //Set the label of the Bell in position "position"

            BellNew bn = bellsList.get(position);
            holder.labelTextView.setText(bn.getNOME());
            holder.statusTextView.setText(bn.getSTATUS_API());

            // Buttons are only ever hidden here; only_alert is fixed for the life of the activity,
            // so recycled rows never need them shown again.
            if (only_alert) {
                holder.btnEditar.setVisibility(View.GONE);
                holder.btnShare.setVisibility(View.GONE);
            }


            // Only ONLINE and OFFLINE restyle the row; null or any other status leaves colour,
            // visibility and icon as inflated or as last bound to this recycled holder.
            if (bn.getSTATUS_API() != null) {
                switch (bn.getSTATUS_API()) {

                    case "ONLINE":
                        holder.statusTextView.setTextColor(getResources().getColor(R.color.colorVerde));
                        holder.statusTextView.setVisibility(View.VISIBLE);
                        // ONLINE tints the icon green and OFFLINE uses the divider colour; both
                        // cases then set the same radio-button drawable.
                        holder.im_botao.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorVerde)));
                        holder.im_botao.setBackgroundResource(R.drawable.baseline_radio_button_checked_black_48dp);
                        break;
                    case "OFFLINE":
                        holder.statusTextView.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                        holder.statusTextView.setVisibility(View.VISIBLE);
                        holder.im_botao.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorDivider)));
                        holder.im_botao.setBackgroundResource(R.drawable.baseline_radio_button_checked_black_48dp);
                        break;

                }
            }
        }

        @Override
        public int getItemCount() {
            // The list stays null when loading from the server failed
            return bellsList == null ? 0 : bellsList.size();
        }

        /**
         * Looks up the row's views once and attaches listeners that call getAdapterPosition at
         * click time, so each tap acts on the bell bound to that row now, not when the holder was
         * created; bellsList here is the enclosing adapter's list.
         */
        class BellViewHolder extends RecyclerView.ViewHolder {
            private TextView labelTextView;
            private TextView statusTextView;
            private FloatingActionButton btnEditar;
            private FloatingActionButton btnShare;
            private FloatingActionButton btnAlerta;
            private ImageView im_botao;

            BellViewHolder(View itemView) {
                super(itemView);

                labelTextView = itemView.findViewById(R.id.bell_labelTextView);
                statusTextView = itemView.findViewById(R.id.bell_statusTextView);
                btnEditar = itemView.findViewById(R.id.btnEditar);
                btnShare = itemView.findViewById(R.id.btnCompartilhar);
                btnAlerta = itemView.findViewById(R.id.btnAlerta);
                im_botao = itemView.findViewById(R.id.item_imageView);

                btnAlerta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the alert dialog for this row's bell.
                        alerta_botao(bellsList.get(getAdapterPosition()));
                    }
                });

                btnEditar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(BellsActivity.this, CadBellActivity.class);
                        // Passes the whole BellNew to CadBellActivity; the floating button in
                        // onCreate opens the same screen without this extra.
                        intent.putExtra("bell", bellsList.get(getAdapterPosition()));
                        startActivity(intent);
                    }
                });

                btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.verify_connection(getApplicationContext())) {
                            // Connectivity is checked here before the dialog opens, and
                            // share_codigo checks it again when the user confirms.
                            share_codigo(bellsList.get(getAdapterPosition()).getCODIGO(), bellsList.get(getAdapterPosition()).getSERIAL());
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
                        }

                    }
                });

            }
        }
    }

}
