/*
 * Shows the battery level in a full-screen portrait activity and fills R.id.fragment according to
 * that level: the Username fragment at 4% or below, CantUseActivity above it. On creation it sends
 * "userValidation" with this installation's id over the application's shared socket and listens
 * for "validation_answer", where a positive status opens PopupBan. The views are set up before the
 * battery receiver is registered, and both the socket listener and the receiver are removed in
 * onDestroy. Each resume opens PopupEula for as long as the "firstrun22" preference is missing or
 * true.
 */
package die.diewithme;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Assigned in onCreate before the receiver is registered, because every battery broadcast
     * writes into it.
     */
    private TextView textBattery;
    /**
     * Set to true when the Username fragment is committed and to false when CantUseActivity is
     * committed.
     */
    private Boolean state = false;
    private SharedPreferences prefs = null;
    private int stateApp = 0;
    /**
     * The socket held by ChatApplication, so it outlives this activity and must have its listeners
     * removed here.
     */
    Socket mSocket;

    private Context mContext;

    private Intent help_class;

    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to -1 when the intent lacks them.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // A fraction of the full scale, for example level 37 of scale 100 gives 0.37.
            float percentage = ((float) level / (float) scale);

            // The default locale pattern groups digits and keeps up to three fraction digits, so
            // 0.37 * 100 shows as "37".
            DecimalFormat df = new DecimalFormat();
            df.setDecimalSeparatorAlwaysShown(false);
            String vlevel = String.valueOf(df.format(percentage * 100f));

            textBattery.setText(vlevel + "%");

            // stateApp remembers which fragment was last committed (1 = Username, 2 =
            // CantUseActivity), so repeated broadcasts on the same side of the threshold don't
            // replace it again. Exactly 4% counts as low. A change while stopped is shown on
            // return.
            if (percentage <= 0.04 && stateApp != 1) {
                stateApp = 1;
                // Closes any activity that this one started for result with request code 2.
                finishActivity(2);
                state = true;
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.fragment, new Username());
                // The broadcast can arrive after onSaveInstanceState, and a plain commit() would
                // throw IllegalStateException at that point.
                fragmentTransaction.commitAllowingStateLoss();
            }

            // The two conditions are complementary, so each broadcast replaces the fragment at
            // most once. The first broadcast always replaces it because stateApp starts at 0.
            if (percentage > 0.04 && stateApp != 2) {
                state = false;
                stateApp = 2;
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.fragment, new CantUseActivity());
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    };

    /**
     * Expects args[0] to be a JSONArray whose first object holds an int "status". Any value above
     * 0 opens PopupBan.
     */
    private Emitter.Listener validateUser = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            final JSONArray data = (JSONArray) args[0];
            System.out.println(data);
            // Stays 0 when parsing fails, so a malformed answer never opens the ban popup.
            int status = 0;
            try {
                status = data.getJSONObject(0).getInt("status");
                System.out.println(status);
                if (status > 0) {
                    startActivity(new Intent(MainActivity.this, PopupBan.class));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // force portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The same preferences file is read in onResume for the EULA flag.
        prefs = getSharedPreferences("die.diewithme", MODE_PRIVATE);
        ChatApplication app = (ChatApplication) getApplication();
        mSocket = app.getSocket();

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("uid", Installation.id(this.getBaseContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request body is {"uid": <installation id>}. The answer comes back as
        // "validation_answer".
        mSocket.emit("userValidation", jsObj);
        mSocket.on("validation_answer", validateUser);

        mContext = this.getApplicationContext();
        // The returned id is not used here.
        Installation.id(mContext);

        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        textBattery = findViewById(R.id.textView3);

        TextView myTextView = findViewById(R.id.textView2);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/SF-Pro-Display-LightItalic.otf");
        myTextView.setTypeface(typeFace);

        textBattery.setTypeface(typeFace);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level arrives right away,
        // on some hosts within this call, so textBattery and the content are set first.
        // Registered on the application context, and unregistered in onDestroy.
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(mBroadcastReceiver, iFilter);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the on() call in onCreate. Without it, the shared socket would keep calling
        // into a destroyed activity.
        mSocket.off("validation_answer", validateUser);
        // Unregistered on the same application context it was registered on. Any other context
        // would throw IllegalArgumentException.
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The default of true means the EULA popup opens on the first launch. It reopens on every
        // resume until false is stored under this key.
        if (prefs.getBoolean("firstrun22", true)) {
            startActivity(new Intent(this, PopupEula.class));
        }
    }
}
