/*
 * Lets the user pick a chat nickname. Input is limited to letters, digits, "_" and "-". On Done or
 * send, the trimmed name is emitted as "chooseNickname". The server's Boolean answer on
 * "get_nickname" is handled on the UI thread: true replaces this fragment with a ChatRoom that
 * carries the name, and false shows an error and reopens the keyboard. The answer listener is
 * attached in onCreateView, which also connects the socket, and detached in onDestroyView.
 */
package die.diewithme;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

public class Username extends Fragment {
    private EditText mInputMessageView;
    private Socket mSocket;
    private TextView usernameToken;
    private TextView usernameLabel;
    /**
     * Set by the first editor action. After that, IME_NULL events (such as a hardware Enter) are
     * ignored, but Done and send still go through.
     */
    private Boolean isActivate = false;

    /**
     * Overwritten on each attempt, so an accepted answer hands ChatRoom the most recently sent
     * name.
     */
    private String _nickname = "";

    /////////////
    // Events ///
    /////////////

    private Emitter.Listener getNickName = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // The server must send a Boolean as the first argument, or the cast fails.
            parseMessage((Boolean) args[0]);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ChatApplication app = (ChatApplication) getActivity().getApplication();
        mSocket = app.getSocket();
        // Removed from the shared socket with the view.
        mSocket.on("get_nickname", getNickName);
        // Connected here so "chooseNickname" can be sent once the user confirms a name.
        mSocket.connect();

        return inflater.inflate(R.layout.username, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSocket.off("get_nickname", getNickName);
    }

    private void parseMessage(final Boolean data) {
        // getActivity() is null once the fragment is detached, and the answer is then dropped.
        if (getActivity() != null) {
            // Socket callbacks run on the client's own thread, but fragment transactions and view
            // updates need the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data) {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();

                        ChatRoom _cr = new ChatRoom();
                        _cr.setNickname(_nickname);

                        fragmentTransaction.replace(R.id.fragment, _cr);
                        fragmentTransaction.commit();
                    } else {
                        usernameToken.setText("Nickname already use!");
                        InputMethodManager imm = (InputMethodManager) getActivity().getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Reopens the keyboard that was hidden when the name was sent, so the user
                        // can type a new one.
                        imm.toggleSoftInputFromWindow(mInputMessageView.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rejects the whole inserted chunk if any character is not a letter, digit, "_" or "-";
        // returning null keeps the input as typed. For example, pasting "ab c" inserts nothing,
        // while "ab_c" is kept.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.toString(source.charAt(i)).equals("_") && !Character.toString(source.charAt(i)).equals("-")) {
                        return "";
                    }
                }
                return null;
            }
        };

        Typeface fontBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/SF-Pro-Display-Bold.otf");

        usernameLabel = view.findViewById(R.id.text2);
        usernameLabel.setTypeface(fontBold);

        usernameToken = view.findViewById(R.id.textView7);
        mInputMessageView = view.findViewById(R.id.editText6);
        mInputMessageView.setFilters(new InputFilter[]{filter});

        mInputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Accepts Done, the custom send action, or the first IME_NULL event.
                if (id == EditorInfo.IME_ACTION_DONE || id == R.id.send || (id == EditorInfo.IME_NULL && !isActivate)) {

                    isActivate = true;
                    _nickname = mInputMessageView.getText().toString().trim();

                    // A name that is empty after trimming sends nothing, but isActivate is still
                    // set.
                    if (!_nickname.isEmpty()) {
                        JSONObject jsObj = new JSONObject();
                        try {
                            jsObj.put("username", _nickname);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        mSocket.emit("chooseNickname", jsObj);
                        mInputMessageView.clearFocus();

                        InputMethodManager imm = (InputMethodManager) getActivity().getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mInputMessageView.getWindowToken(), 0);
                    }

                    // Returning true consumes the action, so the default editor handling does not
                    // run.
                    return true;
                }
                return false;
            }
        });
    }
}
