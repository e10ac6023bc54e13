/*
 * Binds a list of Message into a RecyclerView. Messages whose uid equals this installation's id
 * use the green layout, and all others use the purple one. The adapter keeps the caller's list by
 * reference, so the caller must notify the adapter after changing it; remove() does this for
 * deletions. Fonts and mContext are set in onCreateViewHolder and then used by onBindViewHolder. A
 * tap on a message's text reports the bound Message and the tapped view to the listener.
 */
package die.diewithme;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageAdapter
        extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    /**
     * The caller's own list, not a copy.
     */
    private final List<Message> messageList;
    private Context mContext;
    private Typeface fontBold;
    private Typeface fontLightItalic;
    private Typeface fontSemiBold;

    /**
     * View type codes returned by getItemViewType. Any code other than RECEIVER inflates the green
     * layout.
     */
    public static final int SENDER = 0;
    public static final int RECEIVER = 1;

    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Message item, View v);
    }

    public MessageAdapter(List<Message> items, OnItemClickListener listener) {
        this.messageList = items;
        this.listener = listener;
    }

    @Override
    public MessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        // Each holder creation loads all three fonts from assets again.
        mContext = parent.getContext();
        fontBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/SF-Pro-Display-Bold.otf");
        fontLightItalic = Typeface.createFromAsset(mContext.getAssets(), "fonts/SF-Pro-Display-LightItalic.otf");
        fontSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/SF-Pro-Display-Semibold.otf");
        View v = LayoutInflater.from(mContext)
                .inflate(viewType == RECEIVER ? R.layout.chat_item_purple : R.layout.chat_item_green, parent, false);

        // The cast requires both layouts to have a LinearLayout as their root.
        ViewHolder vh = new ViewHolder((LinearLayout) v);
        return vh;
    }

    public void remove(int position) {
        messageList.remove(position);
        notifyItemRemoved(position);
        // Rebinds from the removed index so later rows refresh, for example removing index 2 of 5
        // calls notifyItemRemoved(2) and then notifyItemRangeChanged(2, 4).
        notifyItemRangeChanged(position, messageList.size());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are recycled, so the click listener is set again on each bind and captures the
        // message now shown.
        holder.bind(messageList.get(position), listener);
        holder.textMessage.setText(messageList.get(position).getMessage());
        holder.textMessage.setTypeface(fontSemiBold);

        holder.textBattery.setText(messageList.get(position).getSenderBattery() + "%");
        holder.textBattery.setTypeface(fontBold);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Converts seconds to milliseconds, for example "60" becomes 60000 ms, one minute after
        // the epoch. A time that is not numeric throws NumberFormatException.
        Date date = new Date(Long.parseLong(messageList.get(position).getTime()) * 1000L);

        holder.textSender.setText(messageList.get(position).getSenderName() + " @ " + formatter.format(date));
        holder.textSender.setTypeface(fontLightItalic);

        // INVISIBLE keeps the icon's space, so the row layout does not shift between charging and
        // not charging.
        holder.imageBattery.setVisibility((messageList.get(position).getChargin() ? View.VISIBLE : View.INVISIBLE));
    }

    @Override
    public int getItemCount() {
        return this.messageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Message message = messageList.get(position);

        if (message.getUId().equals(Installation.id(mContext))) {
            return SENDER;
        } else {
            return RECEIVER;
        }
    }

    /**
     * Looks up its four views once, so both chat layouts must contain these ids.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textMessage;
        public TextView textBattery;
        public TextView textSender;
        public ImageView imageBattery;

        public ViewHolder(LinearLayout v) {
            super(v);

            textMessage = v.findViewById(R.id.text);
            textBattery = v.findViewById(R.id.text2);
            textSender = v.findViewById(R.id.textView7);
            imageBattery = v.findViewById(R.id.imageView);
        }

        /**
         * Replaces the previous listener on textMessage, so only the latest bound item is
         * reported.
         */
        public void bind(final Message item, final OnItemClickListener listener) {
            textMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, v);
                }
            });
        }
    }
}
