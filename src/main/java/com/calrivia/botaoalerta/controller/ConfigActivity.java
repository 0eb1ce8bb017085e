package com.calrivia.botaoalerta.controller;

/**
 * Preference keys of the account data that CadastrarActivity keeps. PREF_EMAIL and PREF_SENHA are
 * the keys that LoginActivity writes and EditarUsuarioActivity reads.
 */
public class ConfigActivity {
    public static final String PREF_EMAIL = "email";
    public static final String PREF_SENHA = "senha";
    public static final String CONT_NOME = "nome";
    public static final String PREF_PHONE_NUMBER = "telefone";
}
