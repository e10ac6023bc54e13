/*
 * Activity whose only logic is the accept button; leaving any other way leaves the preference
 * unset, so the terms are shown again.
 */
package die.diewithme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Terms of use shown by MainActivity until accepted; accepting stores firstrun22 = false.
 */
public class PopupEula extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_eula);
        findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same preferences file and key that MainActivityTest checks; apply() writes in
                // the background but updates the in-memory value at once.
                getSharedPreferences("die.diewithme", MODE_PRIVATE).edit().putBoolean("firstrun22", false).apply();
                finish();
            }
        });
    }
}
