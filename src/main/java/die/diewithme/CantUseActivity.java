package die.diewithme;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows why the chat can't be used and the credits, styling both text views with spans whose
 * ranges come from the strings themselves.
 */
public class CantUseActivity extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cant_use_activity, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView myTextView = view.findViewById(R.id.textView4);
        // createFromAsset throws when the font file is missing from assets, so these paths must
        // match the packaged files.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),
                "fonts/SF-Pro-Display-Semibold.otf");
        myTextView.setTypeface(typeFace);

        Typeface typeFace2 = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),
                "fonts/SF-Pro-Display-Regular.otf");
        TextView myTextView2 = view.findViewById(R.id.textView2);
        myTextView2.setTypeface(typeFace2);

        String text2 = "You can only use\nDie With Me if you have\nless than 5% battery.";
        Spannable spannable = new SpannableString(text2);
        // The end offset assumes the phrase is 11 characters long, so changing the phrase means
        // changing this number.
        spannable.setSpan(new UnderlineSpan(), text2.indexOf("Die With Me"), text2.indexOf("Die With Me")+11,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The whole text is made white first; spans added later are drawn over it, so the red
        // range below wins.
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The last 12 characters are " 5% battery." and ending at length - 1 colours " 5% battery"
        // red without the period. Any edit to the tail of text2 shifts this range.
        spannable.setSpan(new ForegroundColorSpan(Color.RED), text2.length() - 12, text2.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Keeps the final period white.
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), text2.length()-1, text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        myTextView.setText(spannable, TextView.BufferType.SPANNABLE);

        final String artist = "Jordan Vale";
        final String developer = "Casey Rowan";
        final String partner = "Northlight Lab";

        // Ranges below use indexOf, which finds the first match, so each name must not appear
        // earlier in this text. Only the first two names get links; the third is only underlined.
        final String text4 = "app by " + artist + "\ndeveloped by " + developer + "\npresented in collaboration with " + partner;
        Spannable spannable2 = new SpannableString(text4);
        spannable2.setSpan(new UnderlineSpan(), text4.indexOf(artist), text4.indexOf(artist)+artist.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable2.setSpan(new UnderlineSpan(), text4.indexOf(developer), text4.indexOf(developer)+developer.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable2.setSpan(new UnderlineSpan(), text4.indexOf(partner), text4.indexOf(partner)+partner.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable2.setSpan(new URLSpan("https://artist.example"), text4.indexOf(artist), text4.indexOf(artist) + artist.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable2.setSpan(new URLSpan("http://developer.example"), text4.indexOf(developer), text4.indexOf(developer) + developer.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable2.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        myTextView2.setText(spannable2, TextView.BufferType.SPANNABLE);
    }
}
