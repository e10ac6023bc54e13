/*
 * Activity that only shows the ban layout and adds no listeners or logic to it.
 */
package die.diewithme;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells the user that the account is banned.
 */
public class PopupBan extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_ban);
    }
}
