package com.calrivia.botaoalerta.model;

/**
 * The logged-in user as the server sends it (read with Gson) and as it is kept in the preferences
 * under usuario_key. id is a String so that it compares with BellNew's usuario_dono.
 */
public class Usuario {

    private String id, nome, email, telefone, whatsapp, auth_token;

    //getter
    public String getID() {return id;}

    public String getNOME() {return nome;}

    public String getEMAIL() {return email;}

    public String getTELEFONE() {return telefone;}

    public String getWhatsapp() {return whatsapp;}

    public String getAUTH_TOKEN() {return auth_token;}
}
