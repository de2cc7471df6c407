// Stand-in for the card class of the cardslib library, under the shrunk name the app's code uses;
// no registry serves the library under these names.
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public class b_2 {
    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context m() {
        return context;
    }

    /**
     * Whether a card without rows shows an empty view. The app's cards all turn it off, and this
     * stand-in draws none.
     */
    public void a(boolean useEmptyView) {
    }
}
