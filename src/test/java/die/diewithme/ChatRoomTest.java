/*
 * Drives MainActivity end to end against the chat server named by the chat.server system property,
 * at a battery level that opens the nickname screen. The app's own socket from ChatApplication is
 * tapped, so every emitted and received event is logged as the event name and first argument in
 * sent and got, while other posts and queries directly. Waits pump the Robolectric main looper
 * while real socket threads deliver events. Counts taken before an action let a later wait see
 * that the action's reply arrived. A random key in every nickname and text keeps each run's data
 * apart from what earlier runs left on the server.
 */
package die.diewithme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.thread.EventThread;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowView;

/**
 * The ban, nickname and chat from MainActivity at 3% battery, over the app's own socket to the
 * chat-server stand-in; a second, plain socket on the same server is the other user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomTest {
    /**
     * Eight characters of a random UUID, new for each test instance, embedded in every nickname,
     * uid and text.
     */
    private final String key = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Copy-on-write lists because socket listeners append on the socket's thread while the test
     * thread reads and streams them.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final List<String> got = new CopyOnWriteArrayList<>();
    private Socket app;
    private Socket other;
    private MainActivity main;

    @Before
    public void connect() throws Exception {
        // The taps are set before any activity is built, so the app's first emits and replies are
        // recorded.
        app = ((ChatApplication) RuntimeEnvironment.getApplication()).getSocket();
        // Each entry is the event name, a space and the first argument as text, for example
        // "get_messages false".
        app.onAnyOutgoing(args -> sent.add(args[0] + " " + args[1]));
        app.onAnyIncoming(args -> got.add(args[0] + " " + args[1]));
        other = IO.socket(System.getProperty("chat.server")).connect();
        // 3% is below the 5% at which MainActivityTest sees the can't-use screen, so the nickname
        // screen opens.
        MainActivityTest.battery(3);
        // the pull widget asks for a refresh when its animation ends, which takes drawn frames
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void close() {
        // The flag is static, so it is turned back off for other test classes.
        ShadowView.setUseRealDrawTraversals(false);
        app.close();
        other.close();
    }

    /** Emits on the other user's socket and waits for the server's answer. */
    private Object ask(String event, Object arg, String answer) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        Object[] reply = new Object[1];
        // Registered before the emit so a quick reply can't slip past; the latch hands the first
        // argument back to this thread.
        other.once(answer, args -> { reply[0] = args[0]; latch.countDown(); });
        other.emit(event, arg);
        // After 10 seconds without the answer the test fails, with the answer's event name as the
        // message.
        assertTrue(answer, latch.await(10, TimeUnit.SECONDS));
        return reply[0];
    }

    /** The other user posts messages; returns once the server holds them. */
    private void post(String uid, String... texts) throws Exception {
        for (String text : texts)
            other.emit("new_message", new JSONObject().put("message", text).put("user", "other")
                    .put("time", "1500000000").put("chargin", true).put("bl", "2").put("uid", uid));
        // A get_messages round trip on the same socket; assuming the server handles one socket's
        // events in order, its answer comes after the new_message emits above.
        ask("get_messages", false, "set_messages");
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds, each advancing the looper 100 ms and sleeping 50 ms of real time for
        // socket threads, so about 5 real seconds at most.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        if (!done.getAsBoolean()) fail("timed out");
        // After success, a further real and looper pause lets UI work posted by the listener, such
        // as adapter updates, settle before assertions.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fills a field and fires its editor action as the keyboard would; the action may also be a
     * view id, as with R.id.send.
     */
    private void type(int id, String text, int action) {
        ((TextView) main.findViewById(id)).setText(text);
        ((TextView) main.findViewById(id)).onEditorAction(action);
    }

    private void enter() throws Exception {
        start();
        type(R.id.editText6, "me-" + key, EditorInfo.IME_ACTION_DONE);
        // The first set_messages the app receives means the chat room has loaded its first page.
        await(() -> received("set_messages") > 0);
    }

    private RecyclerView list() {
        return main.findViewById(R.id.recyclerView1);
    }

    private int count() {
        return list().getAdapter().getItemCount();
    }

    /** The item at a position, scrolled into view. */
    private View item(int position) {
        list().scrollToPosition(position);
        // Idling lets the layout pass bind the holder before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String textAt(int position) {
        return ((TextView) item(position).findViewById(R.id.text)).getText().toString();
    }

    /**
     * Drains the activity's started intents in order, dropping non-matching ones, and returns the
     * first match or null; each call consumes what it reads, which bans() relies on.
     */
    private Intent started(Class<?> activity) {
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(activity.getName())) return i;
        return null;
    }

    /**
     * Pulls past the top or the bottom of the list; true once the page that it asked for is shown,
     * false when it asked for none.
     */
    private boolean pull(boolean atTop) throws InterruptedException {
        // Snapshots taken before the gesture: the emits so far, the set_messages replies so far,
        // and the last index, which is -1 on an empty list.
        int asked = sent.size(), replies = received("set_messages"), last = count() - 1;
        // Scrolls to the edge first so the drag is an overscroll; an empty list skips the scroll.
        if (last >= 0) item(atTop ? 0 : last);
        View layout = main.findViewById(R.id.swipeRefreshLayout);
        // A 400 px drag from the middle: downward for the top, upward for the bottom.
        float from = layout.getHeight() / 2f, to = from + (atTop ? 400 : -400);
        long t = SystemClock.uptimeMillis();
        // Down, two moves and up, 10 ms apart, make one synthetic gesture.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, to, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, to, 0));
        // A second of looper time lets the release animation finish and fire the refresh callback;
        // the real sleep lets the request reach the logging tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        // No new emit of any kind means the pull requested no page.
        if (sent.size() == asked) return false;
        await(() -> received("set_messages") > replies);
        return true;
    }

    /** How many times the server has sent the app this event. */
    private int received(String event) {
        // The trailing space keeps the counts exact: "set_messages [...]" doesn't start with
        // "set_message ", so the two events never mix.
        return (int) got.stream().filter(e -> e.startsWith(event + " ")).count();
    }

    /** 40 messages from the other user, the newest on the server. */
    private String[] forty() throws Exception {
        String[] texts = new String[40];
        // Index 39 is posted last, so it is the newest.
        for (int i = 0; i < 40; i++) texts[i] = "page-" + key + "-" + i;
        post("other-" + key, texts);
        return texts;
    }

    @Test
    public void reportedUserIsShownTheBanOnValidation() throws Exception {
        String uid = Installation.id(RuntimeEnvironment.getApplication());
        // Reports the app's own installation id from the other socket before the app starts.
        other.emit("send_report_user", new JSONObject().put("cid", 0).put("type", 1).put("mid", "1").put("uid", uid));
        // This round trip makes sure the report has reached the server before the app asks.
        ask("userValidation", new JSONObject().put("uid", uid), "validation_answer");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        main = first.get();
        // got logs only the app's socket, so the other socket's earlier validation_answer isn't
        // counted.
        await(() -> received("validation_answer") == 1);
        assertTrue(sent.contains("userValidation {\"uid\":\"" + uid + "\"}"));
        assertEquals(1, bans());

        // The next start, after the first activity is gone, shows the ban once more, not twice.
        first.pause().stop().destroy();
        // start() replaces main, so bans() below reads only the new activity's started intents.
        start();
        await(() -> received("validation_answer") == 2);
        assertEquals(1, bans());
    }

    /**
     * Counts PopupBan launches among main's started intents, draining all of them.
     */
    private int bans() {
        int bans = 0;
        while (started(PopupBan.class) != null) bans++;
        return bans;
    }

    @Test
    public void acceptedNicknameOpensTheChatRoom() throws Exception {
        enter();
        assertTrue(sent.contains("chooseNickname {\"username\":\"me-" + key + "\"}"));
        // Acceptance swaps the fragment from the nickname screen to ChatRoom.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment) instanceof ChatRoom);
    }

    @Test
    public void nicknameRules() throws Exception {
        start();
        // A name with a space is rejected on the device: the field is cleared and nothing is
        // emitted.
        type(R.id.editText6, "a b", EditorInfo.IME_ACTION_DONE);
        assertEquals("", ((TextView) main.findViewById(R.id.editText6)).getText().toString());
        assertFalse(sent.stream().anyMatch(e -> e.startsWith("chooseNickname")));

        // The other socket claims the name first, so the app's request for it is answered with
        // get_nickname false.
        ask("chooseNickname", new JSONObject().put("username", "taken-" + key), "get_nickname");
        type(R.id.editText6, "taken-" + key, EditorInfo.IME_ACTION_DONE);
        await(() -> got.contains("get_nickname false"));
        assertEquals("Nickname already use!", ((TextView) main.findViewById(R.id.textView7)).getText().toString());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment) instanceof Username);
    }

    @Test
    public void chatShowsTheNewestPageOwnGreenOthersPurple() throws Exception {
        // Posted with the app's installation id as uid, so the app counts this message as its own.
        post(Installation.id(RuntimeEnvironment.getApplication()), "mine-" + key);
        post("other-" + key, "theirs-" + key);
        enter();
        // The first request asks for the newest page, logged with the argument false.
        assertTrue(sent.contains("get_messages false"));
        int last = count() - 1;
        assertEquals("theirs-" + key, textAt(last));
        // Another user's message uses the RECEIVER view type, and the app's own message uses
        // SENDER.
        assertEquals(MessageAdapter.RECEIVER, list().getAdapter().getItemViewType(last));
        assertEquals(MessageAdapter.SENDER, list().getAdapter().getItemViewType(last - 1));
        View theirs = item(last);
        // bl "2" from post() shows as "2%".
        assertEquals("2%", ((TextView) theirs.findViewById(R.id.text2)).getText().toString());
        // The header is the user name, " @ " and a minute-precision date taken from the
        // epoch-seconds time.
        assertTrue(((TextView) theirs.findViewById(R.id.textView7)).getText().toString()
                .matches("other @ \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The message was posted with chargin true, and imageView is visible for it.
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void pullingAtTheTopOfAnEmptyChatAsksForNothing() throws Exception {
        start();
        type(R.id.editText6, "me-" + key, EditorInfo.IME_ACTION_DONE);
        // Polls in real time, because the tap records replies on the socket's thread without the
        // looper.
        for (int i = 0; i < 200 && !got.contains("get_nickname true"); i++) Thread.sleep(50);
        assertTrue(got.contains("get_nickname true"));
        // Holds the socket's thread, so the chat room's request waits and its reply, the newest
        // page of an empty chat, is given here.
        CountDownLatch holding = new CountDownLatch(1), hold = new CountDownLatch(1);
        // EventThread.exec queues work on socket.io's single event thread; blocking there holds
        // back every later socket event, including the set_messages reply.
        EventThread.exec(() -> { holding.countDown(); try { hold.await(); } catch (InterruptedException e) { } });
        try {
            holding.await();
            // The looper runs the chat room's opening while its request can't be answered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Calls the app's set_messages listeners directly with an empty array, while the real
            // reply stays blocked.
            for (Emitter.Listener listener : app.listeners("set_messages")) listener.call(new JSONArray());
            assertEquals(0, count());
            // With no items, pull() skips scrolling, and the chat asks for no older page.
            assertFalse(pull(true));
        } finally {
            // Releases the event thread even if an assertion failed, so close() can run.
            hold.countDown();
        }
    }

    @Test
    public void sentMessageGoesToTheServerAndShowsLast() throws Exception {
        enter();
        type(R.id.message_input, "hello-" + key, R.id.send);
        // The message shows as the last item without waiting for the server.
        assertEquals("hello-" + key, textAt(count() - 1));
        // The other socket fetches the newest page; its last entry should be the app's message.
        JSONArray page = (JSONArray) ask("get_messages", false, "set_messages");
        JSONObject message = page.getJSONObject(page.length() - 1);
        assertEquals("hello-" + key, message.getString("message"));
        assertEquals("me-" + key, message.getString("user"));
        // "3" is the 3% battery set in connect().
        assertEquals("3", message.getString("bl"));
        assertEquals(Installation.id(RuntimeEnvironment.getApplication()), message.getString("uid"));
    }

    @Test
    public void emptyOrTooLongMessageIsNotSent() throws Exception {
        enter();
        type(R.id.message_input, "   ", R.id.send);
        // Whitespace only is not sent, and the input keeps focus.
        assertTrue(main.findViewById(R.id.message_input).hasFocus());
        ((TextView) main.findViewById(R.id.message_input)).setText(new String(new char[101]).replace('\0', 'x'));
        // The line above fills the input with 101 'x' characters; this time the send button is
        // used instead of the editor action.
        main.findViewById(R.id.send_button).performClick();
        // Neither attempt produced a new_message emit.
        assertFalse(sent.stream().anyMatch(e -> e.startsWith("new_message")));
    }

    @Test
    public void otherUsersMessagesAppearLive() throws Exception {
        enter();
        post("other-" + key, "live-" + key);
        // set_message, singular, is the live push; received() keeps it apart from set_messages.
        await(() -> received("set_message") > 0);
        assertEquals("live-" + key, textAt(count() - 1));
    }

    @Test
    public void pullingLoadsOlderAndNewerPagesUntilAPageUnder15() throws Exception {
        String[] texts = forty();
        enter();
        // The first page is the newest 25, texts[15] to texts[39], so texts[15] is on top.
        assertEquals(texts[15], textAt(0));

        // Pulling at the top asks for older messages with t 1.
        assertTrue(pull(true));
        assertTrue(sent.stream().anyMatch(e -> e.startsWith("get_messages {\"t\":1,")));
        // The list then holds exactly 25 items, texts[0] to texts[24], so the older page replaces
        // the shown one rather than being added to it.
        assertEquals(25, count());
        assertEquals(texts[0], textAt(0));
        assertEquals(texts[24], textAt(24));

        // Pulling at the bottom asks for newer messages with t 0 and reaches texts[39] again.
        assertTrue(pull(false));
        assertTrue(sent.stream().anyMatch(e -> e.startsWith("get_messages {\"t\":0,")));
        assertEquals(texts[39], textAt(count() - 1));
        // A further bottom pull still asks; the one after asks nothing, which the test's name ties
        // to a page of under 15.
        assertTrue(pull(false));
        assertFalse(pull(false));
    }

    @Test
    public void messageSentFromHistoryShowsLastAfterTheNewestPageAndLiveOnesFollow() throws Exception {
        String[] texts = forty();
        enter();
        assertTrue(pull(true));
        // Replies are counted after the pull, so the wait below sees only what sending triggers.
        int replies = received("set_messages");
        type(R.id.message_input, "back-" + key, R.id.send);
        // Sending while older messages are shown makes the app fetch the newest page again.
        await(() -> received("set_messages") > replies);
        assertTrue(sent.stream().anyMatch(e -> e.startsWith("new_message")));
        assertEquals("back-" + key, textAt(count() - 1));
        // texts[39] right before the sent message shows that the newest page came back, not the
        // history.
        assertEquals(texts[39], textAt(count() - 2));

        post("other-" + key, "live-" + key);
        await(() -> received("set_message") > 0);
        // Live messages keep appending after that reload.
        assertEquals("live-" + key, textAt(count() - 1));
    }

    @Test
    public void reportingAMessageSendsTheChosenCategoryAndType() throws Exception {
        // A message from a separate uid, the one the report should name.
        post("bad-" + key, "report-" + key);
        enter();
        // Clicking the message text opens the report menu.
        item(count() - 1).findViewById(R.id.text).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is called directly with item one, which opens ReportUser.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.one));
        // ReportUser is built from the intent the menu started.
        ReportUser report = Robolectric.buildActivity(ReportUser.class, started(ReportUser.class)).setup().get();
        RadioGroup group = report.findViewById(R.id.radioGroup2);
        // The third radio button, index 2, becomes cid 2 in the emit.
        group.check(group.getChildAt(2).getId());
        report.findViewById(R.id.button_save).performClick();
        assertTrue(report.isFinishing());
        // The server applies the report asynchronously, so validation of the reported uid is
        // polled, up to 50 round trips, until its status is nonzero.
        int status = 0;
        for (int i = 0; i < 50 && status == 0; i++)
            status = ((JSONArray) ask("userValidation", new JSONObject().put("uid", "bad-" + key),
                    "validation_answer")).getJSONObject(0).getInt("status");
        assertEquals(1, status);
        // The report carries the chosen category and type, and it names the reported uid last.
        assertTrue(sent.stream().anyMatch(e -> e.startsWith("send_report_user {\"cid\":2,\"type\":1,")
                && e.endsWith("\"uid\":\"bad-" + key + "\"}")));

        item(count() - 1).findViewById(R.id.text).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item two opens ReportUser with the message-report title.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.two));
        report = Robolectric.buildActivity(ReportUser.class, started(ReportUser.class)).setup().get();
        assertEquals(report.getString(R.string.report_message_title),
                ((TextView) report.findViewById(R.id.txt_title)).getText().toString());
        // Cancel finishes without a second send_report_user emit.
        report.findViewById(R.id.button_cancel).performClick();
        assertTrue(report.isFinishing());
        assertEquals(1, sent.stream().filter(e -> e.startsWith("send_report_user")).count());
    }
}
