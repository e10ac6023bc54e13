/*
 * Shows a fragment telling the user the app can only be used below 5% battery, plus a credits
 * block. After the layout is inflated, onViewCreated loads two fonts from assets. It then builds
 * both texts as SpannableStrings whose underline, colour and link spans sit at character offsets,
 * found with indexOf or counted from the string's end, so every span depends on the exact wording
 * of its string.
 */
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
        TextView textCantUse = view.findViewById(R.id.textView4);
        // Both fonts come from the app's assets folder at these paths, so renaming a font file
        // means changing these strings too.
        Typeface fontSemiBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),
                "fonts/SF-Pro-Display-Semibold.otf");
        textCantUse.setTypeface(fontSemiBold);

        Typeface fontRegular = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),
                "fonts/SF-Pro-Display-Regular.otf");
        TextView textCredits = view.findViewById(R.id.textView2);
        textCredits.setTypeface(fontRegular);

        String cantUse = "You can only use\nDie With Me if you have\nless than 5% battery.";
        Spannable styledCantUse = new SpannableString(cantUse);
        // The underline covers the 11 characters of the phrase found by indexOf; if that phrase
        // leaves the text, indexOf returns -1 and setSpan rejects the negative start.
        styledCantUse.setSpan(new UnderlineSpan(), cantUse.indexOf("Die With Me"), cantUse.indexOf("Die With Me")+11,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledCantUse.setSpan(new ForegroundColorSpan(Color.WHITE), 0, cantUse.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The last 12 characters are " 5% battery." and ending at length - 1 colours " 5% battery"
        // red without the period. Any edit to the tail of cantUse shifts this range.
        styledCantUse.setSpan(new ForegroundColorSpan(Color.RED), cantUse.length() - 12, cantUse.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Colours only the final period white, the one character the red span stops short of.
        styledCantUse.setSpan(new ForegroundColorSpan(Color.WHITE), cantUse.length()-1, cantUse.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textCantUse.setText(styledCantUse, TextView.BufferType.SPANNABLE);

        final String artist = "Jordan Vale";
        final String developer = "Casey Rowan";
        final String partner = "Northlight Lab";

        // Each underline below is placed at the first occurrence of its name, so a name that also
        // appeared earlier in the text would move its span there.
        final String credits = "app by " + artist + "\ndeveloped by " + developer + "\npresented in collaboration with " + partner;
        Spannable styledCredits = new SpannableString(credits);
        styledCredits.setSpan(new UnderlineSpan(), credits.indexOf(artist), credits.indexOf(artist)+artist.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledCredits.setSpan(new UnderlineSpan(), credits.indexOf(developer), credits.indexOf(developer)+developer.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledCredits.setSpan(new UnderlineSpan(), credits.indexOf(partner), credits.indexOf(partner)+partner.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only the first two names get URLSpans; the third is underlined but carries no link.
        styledCredits.setSpan(new URLSpan("https://artist.example"), credits.indexOf(artist), credits.indexOf(artist) + artist.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        styledCredits.setSpan(new URLSpan("http://developer.example"), credits.indexOf(developer), credits.indexOf(developer) + developer.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // White is laid over the whole credits text, links included.
        styledCredits.setSpan(new ForegroundColorSpan(Color.WHITE), 0, credits.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textCredits.setText(styledCredits, TextView.BufferType.SPANNABLE);
    }
}
