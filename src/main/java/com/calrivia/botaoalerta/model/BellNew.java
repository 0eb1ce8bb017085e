/*
 * Holds one alert button's record as thirteen strings and lets Android pass it between components
 * as a Parcelable. writeToParcel writes the fields in a fixed order, and the protected
 * constructor, reached through CREATOR, reads them back in that same order. The no-argument
 * constructor plus the setters build an instance field by field. The getters return the raw
 * strings with no validation or conversion, and each is null until set or read from a parcel.
 */
package com.calrivia.botaoalerta.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BellNew implements Parcelable {
    /**
     * The serial that getSERIAL and setSERIAL handle is stored in mac, so both names refer to one
     * value.
     */
    private String id, id_usuario, mac, nome, data_cadastro, id_botao;
    private String fcm_id, descricao, status_api, notif_bot_off;
    private String string_voz, codigo, usuario_dono;

    /**
     * readString is positional, so this order must match writeToParcel line for line. Swapping two
     * reads, or adding a field on only one side, shifts every later value into the wrong field
     * without any error. Null fields round-trip as null.
     */
    protected BellNew(Parcel in) {
        id = in.readString();
        id_usuario = in.readString();
        mac = in.readString();
        nome = in.readString();
        data_cadastro = in.readString();
        id_botao = in.readString();
        fcm_id = in.readString();
        descricao = in.readString();
        status_api = in.readString();
        notif_bot_off = in.readString();
        string_voz = in.readString();
        codigo = in.readString();
        usuario_dono = in.readString();
    }

    public BellNew() {
    }

    /**
     * Android finds this static field by name when it rebuilds a BellNew from a parcel.
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array of nulls
     * of the requested size.
     */
    public static final Creator<BellNew> CREATOR = new Creator<BellNew>() {
        @Override
        public BellNew createFromParcel(Parcel in) {
            return new BellNew(in);
        }

        @Override
        public BellNew[] newArray(int size) {
            return new BellNew[size];
        }
    };

    //Getter e Setter da classe botão

    public String getID_BOTAO() {
        return id_botao;
    }
    public void setID_BOTAO(String id_botao) {
        this.id_botao = id_botao;
    }

    public String getFCM_ID() {
        return fcm_id;
    }
    public void setFCM_ID(String fcm_id) {
        this.fcm_id = fcm_id;
    }

    public String getID() {
        return id;
    }
    public void setID(String id) {
        this.id = id;
    }

    public String getID_USUARIO() {
        return id_usuario;
    }
    public void setID_USUARIO(String id_usuario) {
        this.id_usuario = id_usuario;
    }

    /**
     * Returns the mac field.
     */
    public String getSERIAL() {
        return mac;
    }
    public void setSERIAL(String serial) {
        this.mac = serial;
    }

    public String getNOME() {
        return nome;
    }
    public void setNOME(String nome){
        this.nome = nome;
    }

    public String getDATA_CADASTRO() {
        return data_cadastro;
    }
    public void setDATA_CADASTRO(String data_cadastro){
        this.data_cadastro = data_cadastro;
    }

    public String getDESCRICAO() {
        return descricao;
    }
    public void setDESCRICAO(String descricao){
        this.descricao = descricao;
    }

    public String getSTATUS_API() {
        return status_api;
    }
    public void setSTATUS_API(String status_api){
        this.status_api = status_api;
    }

    public String getNOTIF_BOT_OFF() {
        return notif_bot_off;
    }
    public void setNOTIF_BOT_OFF(String notif_bot_off){
        this.notif_bot_off = notif_bot_off;
    }

    public String getSTRING_VOZ() {
        return string_voz;
    }
    public void setSTRING_VOZ(String string_voz){
        this.string_voz = string_voz;
    }

    public String getCODIGO() {
        return codigo;
    }
    public void setCODIGO(String codigo){
        this.codigo = codigo;
    }

    public String getUSUARIODONO() {
        return usuario_dono;
    }
    public void setUSUARIODONO(String usuario_dono){
        this.usuario_dono = usuario_dono;
    }
    /**
     * Any field added to the class must be written here and read in the constructor at the same
     * position. flags is ignored because every field is a plain string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(id_usuario);
        dest.writeString(mac);
        dest.writeString(nome);
        dest.writeString(data_cadastro);
        dest.writeString(id_botao);
        dest.writeString(fcm_id);
        dest.writeString(descricao);
        dest.writeString(status_api);
        dest.writeString(notif_bot_off);
        dest.writeString(string_voz);
        dest.writeString(codigo);
        dest.writeString(usuario_dono);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
