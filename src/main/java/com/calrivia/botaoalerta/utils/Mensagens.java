/*
 * Shows a modal message with a title, a text and a single button that only closes it.
 */
package com.calrivia.botaoalerta.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class Mensagens {
    /// Método para visualizar DIALOG com um botão que o fecha
    public static void okDialog(Context context, String titulo, String msg, String textoBotao){
        // The context must be able to show a window, such as an activity using an AppCompat theme.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(titulo);
        alertDialog.setMessage(msg);
        // The neutral button only dismisses the dialog, and the caller gets no result or callback.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, textoBotao,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}
