/*
 * Runs MainActivity once under Robolectric and prints the visible text of every screen it reaches.
 * A sticky battery broadcast sets the level first. Optional system properties drive the nickname
 * and message inputs, and the main looper is pumped in step with real time so socket replies
 * arrive. Activities the run started are then built from their intents and printed the same way.
 */
package die.diewithme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test: runs the app in its host, Robolectric, at battery level
 * -Dlevel, optionally types the nickname -Dnick and sends -Dsay, then prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        // Sent before the activity exists; being sticky, it reaches the activity's receiver when
        // the receiver registers. Scale 100 makes the level the percent, 3 by default.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", Integer.getInteger("level", 3)).putExtra("scale", 100));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String nick = System.getProperty("nick"), say = System.getProperty("say");
        // The nickname field exists only on the nickname screen; at a level such as 50 the lookup
        // is null and typing is skipped.
        if (nick != null && main.findViewById(R.id.editText6) != null) {
            ((TextView) main.findViewById(R.id.editText6)).setText(nick);
            ((TextView) main.findViewById(R.id.editText6)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // Three seconds for the nickname reply and the chat room's first page.
        letRun(3);
        if (say != null && main.findViewById(R.id.message_input) != null) {
            ((TextView) main.findViewById(R.id.message_input)).setText(say);
            main.findViewById(R.id.send_button).performClick();
            letRun(1);
        }
        print(main);
        // Each launched activity, such as the EULA or ban popup, is built from its intent and
        // printed.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
            print(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get());
        ((ChatApplication) main.getApplication()).getSocket().close();
    }

    /**
     * Advances looper and real time together in 100 ms steps, so 3 seconds is 30 steps.
     */
    private static void letRun(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth first, printing the non-empty text of visible TextViews.
     */
    private static void print(View view) {
        // An invisible view hides its whole subtree, so it is skipped together with its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
