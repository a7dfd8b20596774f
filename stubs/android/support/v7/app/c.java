/*
 * Stand-in for android.support.v7.app.c, a shrunk name of the support library's alert dialog that
 * no served package holds. The builder c.a keeps the fields and one-letter methods the app calls
 * and hands them on to the framework's android.app.AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The builder's parameters: a is the context, l and n the negative button's text and listener. */
    public static class AlertParams {
        public final Context a;
        public CharSequence title;
        public CharSequence message;
        public View view;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        public DialogInterface.OnCancelListener cancelListener;

        AlertParams(Context context) {
            this.a = context;
        }
    }

    public static class a {
        public final AlertParams a;

        public a(Context context) {
            this.a = new AlertParams(context);
        }

        /** Sets the title. */
        public a a(int titleId) {
            a.title = a.a.getText(titleId);
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Sets the positive button's listener; the button reads OK. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.title);
            dialog.setMessage(a.message);
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
