// Stand-in for the card header class of the cardslib library, under the shrunk name the app's code
// uses: it keeps the header layout and title, and binds the inflated layout.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {
    protected final Context context;
    protected final int layoutId;
    /** The header's title. */
    protected String A;

    public i(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /** Sets the title. */
    public void a(String title) {
        this.A = title;
    }

    /** Binds the inflated header layout. */
    public void a(View view) {
    }
}
