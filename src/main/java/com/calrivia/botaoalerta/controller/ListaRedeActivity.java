/*
 * Shows the user's network entries in a list loaded page by page. onResume resets the page
 * counter, the end flag and the list, then loads page 0. Each time the user stops scrolling at the
 * bottom, the next page is requested until the end flag is set. load GETs /get_rede with the page
 * and e-mail, and Gson turns the "data" array into Rede objects that are appended to the list. It
 * then either creates the adapter or hands it the list and refreshes. Any status other than 1
 * steps the page counter back and marks the end.
 */
package com.calrivia.botaoalerta.controller;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrivia.botaoalerta.R;
import com.calrivia.botaoalerta.model.Rede;
import com.calrivia.botaoalerta.model.Usuario;
import com.calrivia.botaoalerta.utils.RetrieveHttp;
import com.calrivia.botaoalerta.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaRedeActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private Adapter adapter;
    private Usuario usuario;
    private Gson gson = new Gson();
    /**
     * Replaced on every onResume and shared by reference with the adapter.
     */
    private List<Rede> list;
    /**
     * Zero-based page index; it is incremented before a request and decremented when the server
     * answers with a status other than 1.
     */
    private int page = 0;
    private Boolean end = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        usuario = Utils.get_usuario(getBaseContext());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) being false means the list is at its bottom; also
                // requiring the idle state gives one request per stop. For example, with page 0
                // shown, stopping at the bottom sets page to 1 and requests page=1.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && !end) {
                    page++;
                    load();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, so returning to the screen reloads from the first page instead of
        // appending to old data.
        page = 0;
        end = false;
        list = new ArrayList<>();
        if (usuario != null) {
            load();
        }
    }

    public void load(){
        RetrieveHttp retrieve = new RetrieveHttp();
        retrieve.send(new String[]{getString(R.string.servidor_key) + "/get_rede?page="+page+"&email=" + encode(usuario.getEMAIL()), "GET", "", usuario.getAUTH_TOKEN()}, response -> {
            JSONArray usuarios = new JSONArray();
            try {
                int status = ((int) response.get("status"));
                String message = ((String) response.get("message"));
                switch (status) {
                    //OK
                    case 1:
                        usuarios = ((JSONArray) response.get("data"));
                        if (usuarios != null) {
                            Type listType = new TypeToken<List<Rede>>(){}.getType();
                            List<Rede> data = gson.fromJson(usuarios.toString(), listType);
                            for (Rede u: data) {
                                list.add(u);
                            }
                        }
                        break;
                    // For example, if page 2 returns status 0, page goes back to 1 and end blocks
                    // further requests until the next onResume.
                    default: page--; end = true;
                }
            } catch (JSONException | NullPointerException e) {
                Toast.makeText(this.getApplicationContext(), getString(R.string.erro_servidor), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

            System.out.println(response);

            // The adapter is created on the first response. Later responses reassign its list
            // because onResume swaps in a new list object that the adapter would otherwise not
            // see.
            if (adapter == null) {
                adapter = new Adapter(getApplicationContext(), list);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.list = list;
                adapter.notifyDataSetChanged();
            }
        });
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each Rede to a list_item row; as an inner class it uses the activity's getString and
     * getResources.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder>{

        private List<Rede> list;
        private Context context;

        Adapter(Context context, List<Rede> list) {
            this.context  = context;
            this.list = list;
        }

        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(Adapter.ViewHolder holder, int position) {
            // Builds a two-line description: the matrix label plus its name, then the "shared to"
            // label plus the recipient's name. A null name leaves just the label followed by a
            // newline.
            Rede rede = list.get(position);
            String descricao = "";
            String matriz = "";
            if (rede.getNOME_MATRIZ() != null){
                matriz = getString(R.string.matriz_item) + rede.getNOME_MATRIZ() + "\n";
            } else matriz = getString(R.string.matriz_item) + "\n";
            if (rede.getNOME_DESTINATARIO() != null){
                descricao = matriz + getString(R.string.compartilhado_para) + rede.getNOME_DESTINATARIO();
            } else descricao = matriz + getString(R.string.compartilhado_para) + "\n";
            holder.codTextView.setText(getString(R.string.botao_item) + rede.getNOME());
            holder.nomeTextView.setText(descricao);
            holder.imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{

            private TextView codTextView;
            private TextView nomeTextView;
            private TextView dataTextView;
            private ImageView imageView;

            /**
             * The icon and its tint are set once per holder here rather than on every bind.
             */
            ViewHolder(View view) {
                super(view);
                codTextView = view.findViewById(R.id.item_codTextView);
                nomeTextView = view.findViewById(R.id.item_nomeTextView);
                imageView = view.findViewById(R.id.item_imageView);
                imageView.setImageResource(R.drawable.rede);
                imageView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            }
        }
    }
}
