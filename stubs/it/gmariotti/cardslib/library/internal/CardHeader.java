// Stand-in for the card header class of the cardslib library, with only the members the app's code
// uses: it keeps the header layout and title, and binds the inflated layout.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
    protected final Context context;
    protected final int layoutId;
    /** The header's title. */
    protected String mTitle;

    public CardHeader(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /** Binds the inflated header layout. */
    public void setupInnerViewElements(View view) {
    }
}
