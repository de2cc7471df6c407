// Stand-in for the card class of the cardslib library, with only the members the app's code uses;
// no registry serves the library.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    private final Context context;

    public Card(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context getContext() {
        return context;
    }

    /**
     * Whether a card without rows shows an empty view. The app's cards all turn it off, and this
     * stand-in draws none.
     */
    public void setUseEmptyView(boolean useEmptyView) {
    }
}
