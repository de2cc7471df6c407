// Stand-in for the cardslib card with a list of rows, under the shrunk names the app's code uses.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2 extends b_2 {
    private i header;
    private List<c> rows = new ArrayList<c>();

    public a_2(Context context) {
        super(context);
    }

    /** Builds the card: its header, its setup, then its rows. */
    public void A() {
        header = a();
        b();
        List<c> built = c();
        rows = built != null ? built : new ArrayList<c>();
    }

    public i getHeader() {
        return header;
    }

    public List<c> getRows() {
        return rows;
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c> c();

    /** The row layout. */
    public abstract int d();

    /** Binds one row to its inflated layout. */
    public abstract View a(c row, View view);

    /** A row of the card. */
    public interface c {
        d getListener();
    }

    /** Listens for taps on a row. */
    public interface d {
        void a(c row);
    }

    /** A plain row, made with its card. */
    public static class a_3 implements c {
        protected final b_2 card;
        private d listener;

        public a_3(b_2 card) {
            this.card = card;
        }

        /** Sets the row's click listener. */
        public void a(d listener) {
            this.listener = listener;
        }

        @Override
        public d getListener() {
            return listener;
        }
    }
}
