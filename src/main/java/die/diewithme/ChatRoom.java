/*
 * Runs a chat screen over the application's shared Socket.IO client: it asks for pages with
 * get_messages, receives them on set_messages and live batches on set_message, and sends messages
 * with new_message. Batches that are shown go through parseMessage, which on the UI thread fills
 * newMessagesFromServer and merges it into messageList, trimming to 25 messages by dropping the
 * oldest when appending and the newest when prepending an older page. The flags
 * canLookNewMesssages, canLookPrevMessages and canLookLiveMessages record whether newer, older or
 * live messages may be fetched or followed, and both pull-to-refresh and sendMessage consult them.
 * APPLICATION_STATE blocks a second pull while a page is awaited.
 */
package die.diewithme;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom extends Fragment {

    /**
     * Taken from ChatApplication in onCreateView, so every ChatRoom shares the one client held by
     * the application.
     */
    private Socket mSocket;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipyRefreshLayout mSwipeRefreshLayout;

    private EditText mInputMessageView;
    /**
     * Handed to MessageAdapter; every change to it here is followed by a notify call on mAdapter,
     * made on the UI thread.
     */
    private List<Message> messageList = new ArrayList<>();
    /**
     * Scratch list: parseMessage clears it and refills it from each server batch before merging it
     * into messageList.
     */
    private List<Message> newMessagesFromServer = new ArrayList<>();

    /**
     * Sent as the user field of outgoing messages; stays empty until setNickname is called.
     */
    private String uname = "";
    /**
     * Set to LOADING_MESSAGE by refreshItems and back to NONE by either socket handler; while
     * loading, pulls are ignored.
     */
    private ApplicationState APPLICATION_STATE = ApplicationState.NONE;
    /**
     * Which end the last pull came from; parseMessage uses it to choose between appending and
     * prepending a page, and NONE stands for the latest page.
     */
    private Scroll SCROLL_DIRECTION = Scroll.NONE;

    /**
     * True when newer messages exist below the end of messageList, so a pull down may fetch them
     * and sendMessage first reloads the latest page.
     */
    private boolean canLookNewMesssages = false;
    /**
     * Cleared when an older page arrives with fewer than 15 messages, and set again when an
     * appended batch trims old messages away.
     */
    private boolean canLookPrevMessages = true;
    /**
     * While true, live set_message batches are merged; it turns false when the user is away from
     * the bottom and the list would pass 25 messages, or when a prepend trims the newest.
     */
    private boolean canLookLiveMessages = true;
    /**
     * Whether the last item is in view, updated on every scroll; live batches scroll the list only
     * when it is true.
     */
    private boolean canScroll = true;
    /**
     * new_message_in_proceed marks a live batch whose merge is still pending; a second live batch
     * arriving meanwhile sets new_message_in, which makes that merge jump instead of animate.
     */
    private boolean new_message_in = false;
    private boolean new_message_in_proceed = false;

    /**
     * An outgoing message held while the latest page is reloaded; onGetMessages sends and shows it
     * once that page is merged.
     */
    private JSONObject needToInsertAfterPull = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The activity's Application must be a ChatApplication, or this cast throws
        // ClassCastException.
        ChatApplication app = (ChatApplication) getActivity().getApplication();
        mSocket = app.getSocket();
        // Socket handlers may run off the UI thread, which is why parseMessage posts its list
        // changes to runOnUiThread. They are removed with the view.
        mSocket.on("set_messages", onGetMessages);
        mSocket.on("set_message", onGetMessage);

        return inflater.inflate(R.layout.chat_room, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSocket.off("set_messages", onGetMessages);
        mSocket.off("set_message", onGetMessage);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initMessageView(view);

        Button sendButton = view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Asks for the latest page with no anchor message; the answer arrives through
        // onGetMessages.
        refreshItems(false);
    }

    private void initMessageView(View view) {
        mLayoutManager = new CustomLayoutManager(getActivity());
        mAdapter = new MessageAdapter(messageList, new MessageAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(Message item, View view) {
                // Only messages from other users open the report popup; the sender is compared by
                // installation id.
                if (item.getUId().equals(Installation.id(getActivity().getBaseContext())) == false)
                    showFilterPopup(view, item);
            }
        });
        mInputMessageView = view.findViewById(R.id.message_input);
        mRecyclerView = view.findViewById(R.id.recyclerView1);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                // A pull during a pending request is ignored here; parseMessage stops the spinner
                // when the page arrives.
                if (APPLICATION_STATE != ApplicationState.LOADING_MESSAGE) {
                    // Pulling at the top asks for older messages, pulling at the bottom for newer
                    // ones; an empty list has no message to ask from.
                    SCROLL_DIRECTION = direction == SwipyRefreshLayoutDirection.TOP ? Scroll.UP : Scroll.DOWN;
                    // Every refused pull stops the spinner at once, since no request will end it.
                    if (messageList.isEmpty()) mSwipeRefreshLayout.setRefreshing(false);
                    else if (SCROLL_DIRECTION == Scroll.DOWN && canLookNewMesssages) refreshItems(true);
                    else if (SCROLL_DIRECTION == Scroll.UP && canLookPrevMessages) refreshItems(true);
                    else mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mInputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                boolean handled = false;
                // The send action id or IME_NULL, which the Enter key gives, sends the text; other
                // actions stay unhandled so their default applies.
                if (id == R.id.send || id == EditorInfo.IME_NULL) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Recomputed on every scroll so live batches know whether the user is at the
                // bottom.
                canScroll = isonLastElement(recyclerView);
            }
        });

        final View activityRootView = view.findViewById(R.id.swipeRefreshLayout);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // a large height difference means the soft keyboard is shown
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                // Skips the work when the fragment has no activity; otherwise, with the keyboard
                // up, it jumps without animation to the newest message.
                if (getActivity() != null)
                    if (heightDiff > Constants.dpToPx(getActivity().getBaseContext(), 200.0f))
                        scrollToBottom(messageList.size()-1, false);
            }
        });
    }

    /**
     * True when the visible items reach the end of the adapter: first visible 18 plus 7 visible
     * against 25 items gives 25 >= 25.
     */
    private Boolean isonLastElement(RecyclerView recyclerView) {
        int visibleItemCount = mLayoutManager.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        int pastVisibleItems = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        return (pastVisibleItems + visibleItemCount >= totalItemCount);
    }

    /**
     * Both menu entries open ReportUser for the tapped message, passing its id and sender id; type
     * is 1 for item one, 0 for item two, and absent for any other item.
     */
    private void showFilterPopup(View v, Message m) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.inflate(R.menu.popup_filters);

        final Message selected = m;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getActivity(), ReportUser.class);
                Bundle extras = new Bundle();
                extras.putString("mid", selected.get_Id());
                extras.putString("uid", selected.getUId());

                if (item.getItemId() == R.id.one) extras.putInt("type", 1);
                if (item.getItemId() == R.id.two) extras.putInt("type", 0);
                intent.putExtras(extras);
                startActivity(intent);

                return true;
            }
        });

        popup.show();
    }

    /**
     * Sets the name sent with each message; messages sent before this carry the empty default.
     */
    public void setNickname(String _uname) {
        uname = _uname;
    }

    /**
     * Live listener, where args[0] is a JSONArray of new messages. If the user is away from the
     * bottom and the batch would push the list past 25 (20 shown plus 6 new gives 26), the batch
     * is not shown; live following stops and a pull down can fetch it instead. Otherwise it is
     * appended, scrolling only if the user is at the bottom.
     */
    private Emitter.Listener onGetMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            // With live following off, batches are ignored until a reload of the latest page turns
            // it back on.
            if (canLookLiveMessages)
            {
                if (canScroll == false && (((JSONArray)args[0]).length())+messageList.size() > 25) {
                    canLookLiveMessages = false;
                    canLookNewMesssages = true;
                }
                else {
                    if (new_message_in_proceed) new_message_in = true;
                    new_message_in_proceed = true;
                    parseMessage(((JSONArray)args[0]), true, canScroll);
                }
            }

            APPLICATION_STATE = ApplicationState.NONE;
        }
    };

    /**
     * Page listener, where args[0] is a JSONArray answering get_messages; it is merged with
     * autoScroll false, so SCROLL_DIRECTION decides whether it goes above or below the shown
     * messages.
     */
    private Emitter.Listener onGetMessages = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            parseMessage(((JSONArray)args[0]), false, true);
            System.out.println(newMessagesFromServer);

            // Posted after parseMessage's work, so the held message is added after the page, on
            // the UI thread.
            if (needToInsertAfterPull != null && getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The held message is emitted only now, after the latest page has been
                    // requested and merged.
                    mSocket.emit("new_message", needToInsertAfterPull);

                    // Trims to the 24 newest so the added message makes 25; with 30 shown, 6 are
                    // removed.
                    if (messageList.size() - 24 > 0) {
                        removeItemBefore(messageList.size()-24);
                        mRecyclerView.smoothScrollBy(0, -285);
                    }

                    // The newest page is shown again, so live messages are followed again.
                    canLookNewMesssages = false;
                    canLookLiveMessages = true;
                    createMessage(needToInsertAfterPull);
                    notifyDataChange();
                    scrollToBottom(messageList.size() -1, true);
                    hideKeyboard();
                    // Cleared last, so a later sendMessage takes the direct path again.
                    needToInsertAfterPull = null;
                }
            });

            // Lets pulls through again.
            APPLICATION_STATE = ApplicationState.NONE;
        }
    };

    /**
     * With setJson false the payload is the literal false, which asks for the latest page; with
     * true it is an object anchored on the first or last shown message.
     */
    void refreshItems(boolean setJson) {
        JSONObject object = new JSONObject();
        if (setJson)
        {
            try {

                // t = 1 requests messages older than the first item, t = 0 newer than the last.
                // The list is non-empty here, as onRefresh asks for no page of an empty one.
                object.put("t", SCROLL_DIRECTION == Scroll.UP ? 1 : 0);
                object.put("v", messageList.get(SCROLL_DIRECTION == Scroll.UP ? 0 : messageList.size() - 1).get_Id());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Marked before emitting so a pull made while waiting is turned away by onRefresh.
        APPLICATION_STATE = ApplicationState.LOADING_MESSAGE;
        mSocket.emit("get_messages", setJson == false ? false : object);
    }

    private void sendMessage() {
        String message = mInputMessageView.getText().toString().trim();

        // Text over 100 characters after trimming is ignored and left in the field; empty text
        // only refocuses the field.
        if (message.length() <= 100) {
            if (TextUtils.isEmpty(message)) {
                mInputMessageView.requestFocus();
            } else {

                String vlevel;
                // Default DecimalFormat uses the locale's separators and up to three fraction
                // digits: 4.0 prints as 4 and 3.5 as 3.5.
                DecimalFormat format  = new DecimalFormat();
                format.setDecimalSeparatorAlwaysShown(false);
                vlevel = String.valueOf(format.format(getBatteryLevel()));

                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // A null receiver returns the sticky battery intent without registering anything;
                // a full battery also counts as charging below.
                Intent batteryStatus = getActivity().getBaseContext().registerReceiver(null, ifilter);

                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                // These keys, message, user, time, chargin, bl and uid, are the ones createMessage
                // reads back from a held message.
                JSONObject jsObj = new JSONObject();
                try {
                    jsObj.put("message", message);
                    jsObj.put("user", uname);
                    jsObj.put("time", Constants.GET_TIME());
                    jsObj.put("chargin", isCharging);
                    jsObj.put("bl", vlevel);
                    jsObj.put("uid", Installation.id(getActivity().getBaseContext()));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // not on the live messages: reload the latest ones and send after the pull
                if (!canLookLiveMessages && canLookNewMesssages)
                {
                    mInputMessageView.setText("");
                    mInputMessageView.clearFocus();
                    // The shown page is dropped and SCROLL_DIRECTION set to NONE so the reply is
                    // merged as the latest page.
                    clearAll();
                    SCROLL_DIRECTION = Scroll.NONE;
                    needToInsertAfterPull = jsObj;
                    refreshItems(false);
                }

                // Skipped when the message was held above; onGetMessages then sends it instead.
                if (needToInsertAfterPull == null) {
                    mInputMessageView.setText("");
                    mInputMessageView.clearFocus();

                    mSocket.emit("new_message", jsObj);

                    // Same trim as in onGetMessages: the list ends at 25 once the new message is
                    // added.
                    if (messageList.size() - 24 > 0) {
                        removeItemBefore(messageList.size()-24);
                        mRecyclerView.smoothScrollBy(0, -285);
                    }

                    // The local copy has a null _id and is numbered by its list position.
                    Message newMessage = new Message(messageList.size()+1, message, uname, Installation.id(getActivity().getBaseContext()), vlevel, null, Constants.GET_TIME(), isCharging);
                    messageList.add(newMessage);

                    notifyDataChange();
                    scrollToBottom(messageList.size() -1, true);
                    hideKeyboard();
                }
            }
        }
    }

    private void notifyDataChange()
    {
        mAdapter.notifyDataSetChanged();
        mAdapter.notifyItemInserted(messageList.size() - 1);
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getBaseContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputMessageView.getWindowToken(), 0);
    }

    /**
     * Only fills the scratch list, numbering from 1 by position; parseMessage moves it into
     * messageList.
     */
    private void addMessage(String username, String message, String uid, String bl, String _id, String time, boolean isChargin) {
        newMessagesFromServer.add(new Message(newMessagesFromServer.size()+1, message, username, uid, bl, _id, time, isChargin));
    }

    private void scrollToBottom(int index, boolean transition) {
        if (transition) mRecyclerView.smoothScrollToPosition(index);
        else mRecyclerView.scrollToPosition(index);
    }

    /**
     * An element that is not an object is logged and skipped; the rest of the batch still loads.
     */
    private void loopNewMessages(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            try {
                loadMessage(data.getJSONObject(i));
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    /**
     * Turns a held outgoing JSON message into a shown Message with _id NOID, numbered from the
     * scratch list size; a missing or wrongly typed key logs the error and adds nothing.
     */
    private void createMessage(JSONObject dataO)
    {
        try {

            Message newMessage = new Message(newMessagesFromServer.size()+1, dataO.getString("message"), dataO.getString("user"), dataO.getString("uid"), dataO.getString("bl"), "NOID", dataO.getString("time"), dataO.getBoolean("chargin"));
            messageList.add(newMessage);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Each of user, message, uid, bl, _id, time and chargin is required; a missing key makes
     * getString or getBoolean throw, and the element is skipped.
     */
    private void loadMessage(JSONObject dataO)
    {
        try {
            addMessage(dataO.getString("user"), dataO.getString("message"), dataO.getString("uid"), dataO.getString("bl"), dataO.getString("_id"), dataO.getString("time"), dataO.getBoolean("chargin"));
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Removes the first nb items, walking from index nb-1 down to 0 so earlier indices stay valid:
     * nb 3 removes indexes 2, 1, then 0. nb must not exceed the list size, or get throws
     * IndexOutOfBoundsException.
     */
    private void removeItemBefore(int nb)
    {
        for (int counter = 0; counter < nb; counter++) {
            messageList.remove(messageList.get((nb-1)-counter));
            mAdapter.notifyDataSetChanged();
            mAdapter.notifyItemRemoved((nb-1)-counter);
        }
    }

    private void clearAll()
    {
        removeItemBefore(messageList.size());
    }

    /**
     * How far shown plus incoming messages exceed 25: 20 shown and 15 incoming give 10; zero or
     * less means nothing to trim.
     */
    private int validateOver() { return (messageList.size() + newMessagesFromServer.size()) - 25; }
    /**
     * All work runs on the UI thread; with no activity the batch is dropped and the spinner is
     * left as is. The canScroll parameter shadows the field.
     */
    private void parseMessage(final JSONArray data, final boolean autoScroll, final boolean canScroll)
    {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Reset first, since the append path leaves the previous batch in the scratch
                    // list.
                    newMessagesFromServer.clear();
                    loopNewMessages(data);

                    int totalMessage = validateOver();
                    // Live batches (autoScroll) always join at the bottom, whatever the last pull was.
                    if (autoScroll || SCROLL_DIRECTION == Scroll.NONE || SCROLL_DIRECTION == Scroll.DOWN) {
                        // A batch under 15 messages is taken as reaching the newest, so live
                        // following resumes.
                        if (data.length() < 15) {
                            canLookNewMesssages = false;
                            canLookLiveMessages = true;
                        }

                        // Drops the oldest overflow first so the merged list holds exactly 25, and
                        // marks older pages as fetchable again.
                        if (totalMessage > 0) {
                            canLookPrevMessages = true;
                            removeItemBefore(totalMessage);
                            mRecyclerView.smoothScrollBy(0, -180, new AccelerateInterpolator(0.05f));
                        }

                        messageList.addAll(newMessagesFromServer);
                        notifyDataChange();
                        // Live batches scroll to the last item, animated unless another batch came
                        // in meanwhile. A page scrolls to size - offset - 2, where offset is
                        // childCount + overflow - 3 after a trim and 0 otherwise: 20 items with no
                        // trim give 18; 25 items, 8 children and an overflow of 10 give 25 - 15 -
                        // 2 = 8.
                        if (canScroll)
                            scrollToBottom(autoScroll == true ? messageList.size() -1 : (messageList.size()-(totalMessage > 0 ? mLayoutManager.getChildCount() + totalMessage -3 : 0))-2, new_message_in == true ? false : autoScroll);

                        // Clears the pending-batch flags once this merge is done.
                        new_message_in_proceed = false;
                        new_message_in = false;
                    }

                    // Older page: the batch is placed in front of the shown messages.
                    if (!autoScroll && SCROLL_DIRECTION == Scroll.UP) {
                        // A page under 15 messages is taken as the oldest, which ends pulls up.
                        if (data.length() < 15) canLookPrevMessages = false;

                        // Appends copies of the shown messages after the page in the scratch list,
                        // renumbering each by position, then makes that the new messageList.
                        for (Message p : messageList)
                        {
                            Message copy = new Message(newMessagesFromServer.size() + 1, p.getMessage(), p.getSenderName(), p.getUId(),p.getSenderBattery(), p.get_Id(), p.getTime(), p.getChargin());
                            newMessagesFromServer.add(copy);
                        }
                        messageList.clear();
                        messageList.addAll(newMessagesFromServer);
                        newMessagesFromServer.clear();

                        // Over 25, the newest overflow is cut from the end, so newer messages are
                        // now off the list: pulls down are enabled and live batches ignored.
                        if (totalMessage > 0) {
                            canLookNewMesssages = true;
                            canLookLiveMessages = false;

                            for (int counter = 0; counter < (totalMessage); counter++)
                                messageList.remove(messageList.get((messageList.size()-1)));
                        }

                        notifyDataChange();

                        System.out.println(25 -totalMessage);

                        // Jumps without animation to data.length() + childCount - 3; 15 loaded
                        // with 8 children gives index 20.
                        scrollToBottom(data.length()+mLayoutManager.getChildCount()-3, false);
                    }

                    // Ends the pull spinner on every path, live batches included.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Returns the charge as a percentage from the sticky battery intent: level 3 of scale 50 gives
     * 6.0.
     */
    public float getBatteryLevel() {
        Intent batteryIntent = getActivity().getBaseContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // fall back to 50% when the level is unknown
        if(level == -1 || scale == -1) {
            return 50.0f;
        }

        return ((float)level / (float)scale) * 100.0f;
    }


}
