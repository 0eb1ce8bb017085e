/*
 * Holds one received alert as stored in the saved history: public fields filled straight from a
 * push message, a creation time set when the object is built, and two helpers that render text for
 * display.
 */
package com.calrivia.botaoalerta.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BellNotification {

    public String tel_matriz;
    public String description;
    public String id_log;
    public Date createdAt = new Date();
    public String nm_botao;
    public String nm_matriz;
    public String mensagem;
    /**
     * Formats createdAt as day/month/year followed by an hour with no leading zero and two-digit
     * minutes and seconds. It uses the default locale and returns null if formatting throws.
     */
    public String getDate() {
        String date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
            date = sdf.format(createdAt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }
    /**
     * Joins id_log and nm_botao with one space; a field that was never set shows as "null".
     */
    public String getTypeDesc() {
        return id_log + " " + nm_botao;
    }
}
