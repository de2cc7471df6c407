// Stand-in for the cardslib card with a list of rows, with only the members the app's code uses.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;
import java.util.List;

public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> rows = new ArrayList<ListObject>();

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds the card: its header, its setup, then its rows. */
    public void init() {
        header = initCardHeader();
        initCard();
        List<ListObject> built = initChildren();
        rows = built != null ? built : new ArrayList<ListObject>();
    }

    public CardHeader getHeader() {
        return header;
    }

    public List<ListObject> getRows() {
        return rows;
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    /** The row layout. */
    public abstract int getChildLayoutId();

    /** Binds one row to its inflated layout. */
    public abstract View setupChildView(ListObject row, View view);

    /** A row of the card. */
    public interface ListObject {
        OnItemClickListener getListener();
    }

    /** Listens for taps on a row. */
    public interface OnItemClickListener {
        void onItemClick(ListObject row);
    }

    /** A plain row, made with its card. */
    public static class DefaultListObject implements ListObject {
        protected final Card card;
        private OnItemClickListener listener;

        public DefaultListObject(Card card) {
            this.card = card;
        }

        /** Sets the row's click listener. */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getListener() {
            return listener;
        }
    }
}
