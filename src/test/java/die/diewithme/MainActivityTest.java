/*
 * Checks how MainActivity reacts to battery broadcasts, and covers its can't-use texts and its
 * first-run popup. battery() sends a sticky ACTION_BATTERY_CHANGED with scale 100, so the level
 * reads as the percent. It idles the main looper so receivers have run before the next assertion,
 * and ChatRoomTest reuses it. Each test closes the application's socket afterwards.
 */
package die.diewithme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The battery gate, the why-not and credits texts, the EULA on first run. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Sticky, so an activity built later still receives the last level when it registers.
     */
    static void battery(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeSocket() {
        ((ChatApplication) RuntimeEnvironment.getApplication()).getSocket().close();
    }

    @Test
    public void batteryLevelChoosesTheScreenAndSwapsItWhenItCrossesFourPercent() {
        battery(50);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the activity's receiver handle the sticky broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50%", ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment) instanceof CantUseActivity);

        // 4% swaps to the nickname screen and 5% swaps back, so the gate lies between 4 and 5.
        battery(4);
        assertEquals("4%", ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment) instanceof Username);

        battery(5);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment) instanceof CantUseActivity);
    }

    @Test
    public void levelCrossingWhileStoppedShowsOnReturnAndNoneReachesADestroyedActivity() {
        battery(50);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // State is saved before stop, as backgrounding does.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The level drops while the activity is stopped.
        battery(3);
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // On return the screen matches the level that arrived while the activity was stopped.
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.fragment) instanceof Username);

        controller.pause().stop().destroy();
        // A broadcast after destroy must pass without error; the test has no assertion beyond not
        // failing here.
        battery(50);
    }

    @Test
    public void cantUseScreenColoursFivePercentRedAndLinksTwoNames() {
        battery(50);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Spanned why = (Spanned) ((TextView) activity.findViewById(R.id.textView4)).getText();
        String red = null;
        // The last red span wins; the assertion expects exactly " 5% battery", leading space
        // included.
        for (ForegroundColorSpan span : why.getSpans(0, why.length(), ForegroundColorSpan.class))
            if (span.getForegroundColor() == Color.RED)
                red = why.subSequence(why.getSpanStart(span), why.getSpanEnd(span)).toString();
        assertEquals(" 5% battery", red);

        // The credits text sits in the fragment's own view, textView2.
        Spanned credits = (Spanned) ((TextView) activity.getFragmentManager().findFragmentById(R.id.fragment)
                .getView().findViewById(R.id.textView2)).getText();
        URLSpan[] links = credits.getSpans(0, credits.length(), URLSpan.class);
        // Exactly two link spans, checked in order by the names they cover.
        assertEquals(2, links.length);
        assertEquals("Jordan Vale", credits.subSequence(credits.getSpanStart(links[0]), credits.getSpanEnd(links[0])).toString());
        assertEquals("Casey Rowan", credits.subSequence(credits.getSpanStart(links[1]), credits.getSpanEnd(links[1])).toString());
    }

    @Test
    public void eulaOpensOnResumeUntilAccepted() {
        battery(50);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first start launches PopupEula, since firstrun22 is unset.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupEula.class.getName(), started.getComponent().getClassName());

        PopupEula eula = Robolectric.buildActivity(PopupEula.class, started).setup().get();
        eula.findViewById(R.id.button_accept).performClick();
        assertTrue(eula.isFinishing());

        // A fresh activity after acceptance starts nothing.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        // The default true means a missing key reads as first run; false proves the accept button
        // wrote it.
        assertFalse(again.getSharedPreferences("die.diewithme", 0).getBoolean("firstrun22", true));
    }
}
