/*
 * A LinearLayoutManager built from a context only, adding nothing to the base behavior.
 */
package die.diewithme;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class CustomLayoutManager extends LinearLayoutManager {
    public CustomLayoutManager(Context context) {
        super(context);
    }
}
