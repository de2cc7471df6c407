// Stand-in for the cardslib card view: it shows a card with a list of rows by inflating the
// header layout and one row layout per row, binding each through the card, and calling a row's
// listener when the row is tapped.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        if (!(card instanceof CardWithList)) {
            return;
        }
        CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = list.getHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getLayoutId(), this, false);
            header.setupInnerViewElements(headerView);
            addView(headerView);
        }
        for (final CardWithList.ListObject row : list.getRows()) {
            View rowView = list.setupChildView(row, inflater.inflate(list.getChildLayoutId(), this, false));
            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.getListener() != null) {
                        row.getListener().onItemClick(row);
                    }
                }
            });
            addView(rowView);
        }
    }

    /** Replaces the card shown. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
