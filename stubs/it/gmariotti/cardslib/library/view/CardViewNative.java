// Stand-in for the cardslib card view: it shows a card with a list of rows by inflating the
// header layout and one row layout per row, binding each through the card, and calling a row's
// listener when the row is tapped.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;

public class CardViewNative extends LinearLayout {
    private b_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public b_2 getCard() {
        return card;
    }

    public void setCard(b_2 card) {
        this.card = card;
        removeAllViews();
        if (!(card instanceof a_2)) {
            return;
        }
        a_2 list = (a_2) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        i header = list.getHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getLayoutId(), this, false);
            header.a(headerView);
            addView(headerView);
        }
        for (final a_2.c row : list.getRows()) {
            View rowView = list.a(row, inflater.inflate(list.d(), this, false));
            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.getListener() != null) {
                        row.getListener().a(row);
                    }
                }
            });
            addView(rowView);
        }
    }

    /** Replaces the card shown. */
    public void a(b_2 card) {
        setCard(card);
    }
}
