/*
 * Plain holder that links a button, given by id, name, serial and id_botao, to a sender, a
 * recipient and a matriz. Each of those three is stored as an id and a name. Every getter returns
 * exactly what the matching setter stored, or null before any set.
 */
package com.calrivia.botaoalerta.model;

public class Rede {

    private String id, nome;
    private String serial;
    private String id_botao;
    /**
     * Each id is a separate string from its name, and nothing keeps an id and its name consistent,
     * so callers must set both together.
     */
    private String id_destinatario, id_remetente, id_matriz;
    private String nome_destinatario, nome_remetente, nome_matriz;

    //getter e setter
    public String getID() {return id;}
    /**
     * All accessors are one-line pass-throughs with no checks, so an empty or null string is kept
     * as given.
     */
    public void setID(String id){this.id = id;}

    public String getNOME() {return nome;}
    public void setNOME(String nome){this.nome = nome;}

    public String getSERIAL() {return serial;}
    public void setSERIAL(String serial){this.serial = serial;}

    public String getID_BOTAO() {return id_botao;}
    public void setID_BOTAO(String id_botao){this.id_botao = id_botao;}

    public String getID_DESTINATARIO() {return id_destinatario;}
    public void setID_DESTINATARIO(String id_destinatario){this.id_destinatario = id_destinatario;}

    public String getNOME_DESTINATARIO() {return nome_destinatario;}
    public void setNOME_DESTINATARIO(String nome_destinatario){this.nome_destinatario = nome_destinatario;}

    public String getID_REMETENTE() {return id_remetente;}
    public void setID_REMETENTE(String id_remetente){this.id_remetente = id_remetente;}

    public String getNOME_REMETENTE() {return nome_remetente;}
    public void setNOME_REMETENTE(String nome_remetente){this.nome_remetente = nome_remetente;}

    public String getID_MATRIZ() {return id_matriz;}
    public void setID_MATRIZ(String id_matriz){this.id_matriz = id_matriz;}

    public String getNOME_MATRIZ() {return nome_matriz;}
    public void setNOME_MATRIZ(String nome_matriz){this.nome_matriz = nome_matriz;}
}
