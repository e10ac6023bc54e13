/*
 * Shows a dialog-sized form for reporting a user or a message and sends the chosen reason over the
 * shared socket. The intent extras "mid", "uid" and "type" pick the title and fill the report. The
 * window is 85% of the screen wide, and its height is built from the measured title, radio group
 * and button. Save emits "send_report_user" with the checked option's index and then closes;
 * cancel only closes.
 */
package die.diewithme;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUser extends Activity {
    /**
     * Index of the checked child in the radio group. It is -1 when nothing is checked, because the
     * -1 id finds no view and indexOfChild(null) returns -1.
     */
    private int _cid;
    private String _mid;
    private int _type; // type
    private String _uid;

    private RadioGroup rg;
    private Socket mSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatApplication app = (ChatApplication) getApplication();
        mSocket = app.getSocket();

        setContentView(R.layout.report_users);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        final int width = dm.widthPixels;
        final int height = dm.heightPixels;

        // get variables
        Bundle b = getIntent().getExtras();

        // Without extras, _type stays 0, which selects the message title, and mid and uid stay
        // null. org.json's put with a null value removes the key, so those keys are then left out
        // of the report.
        if (b != null) {
            _mid = b.getString("mid"); // message id
            _uid = b.getString("uid"); // uid of the sender
            _type = b.getInt("type"); // type of report (1 -> user, otherwise message)
        }

        TextView _txt = findViewById(R.id.txt_title);

        if (_type == 1) {
            _txt.setText(R.string.report_user_title);
        } else {
            _txt.setText(R.string.report_message_title);
        }

        rg = findViewById(R.id.radioGroup2);
        Button button2 = findViewById(R.id.button_cancel);
        Button button_save = findViewById(R.id.button_save);

        TextView tv = findViewById(R.id.txt_title);

        // measure(0, 0) passes UNSPECIFIED specs, which gives each view's natural size before any
        // layout pass.
        rg.measure(0, 0);
        tv.measure(0, 0);
        button2.measure(0, 0);

        // For example, on a 1080-pixel-wide screen the width is 918. The height is twice the
        // title, plus the radio group, plus twice the cancel button.
        getWindow().setLayout((int) (width * .85), tv.getMeasuredHeight() * 2 + rg.getMeasuredHeight() + (button2.getMeasuredHeight()) * 2);


        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int radioButtonID = rg.getCheckedRadioButtonId();
                View radioButton = rg.findViewById(radioButtonID);
                // The index counts every child of the group, not only the radio buttons.
                int idx = rg.indexOfChild(radioButton);

                _cid = idx;

                JSONObject jsObj = new JSONObject();
                try {
                    jsObj.put("cid", _cid);
                    jsObj.put("type", _type);
                    jsObj.put("mid", _mid);
                    jsObj.put("uid", _uid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mSocket.emit("send_report_user", jsObj);
                // Closes right after emitting, without waiting for any answer.
                finish();
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        button2.getLayout();
        int[] val = new int[2];
        button2.getLocationOnScreen(val);
    }
}
