/*
 * Shows each submitted answer as a card in a RecyclerView and marks the chosen one. Answers arrive
 * through swapCards as maps holding PLAYER, WORDS and ID values, and removeIfNotContained prunes
 * them against the room's player map. onBindViewHolder splits two-part answers, resolves each
 * part's icon through the pictures map, and picks the background from the winner stored by
 * updateWinner. Taps and long taps on a row are passed to listeners set from outside, together
 * with the row's adapter position.
 */
package com.welvilia.activities.playthegamelive3.customviews;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvilia.R;
import com.welvilia.model.UserInRoom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CzarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String PLAYER = "PLAYER";
    public static final String WORDS = "WORDS";
    public static final String ID = "ID";
    public static final String TAG = CzarAdapter.class.getSimpleName();
    /**
     * Filled only by copying entries in through swapCards, so later changes to the caller's list
     * do not show here, though the maps themselves are shared.
     */
    private List<HashMap<String, String>> answers;

    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private ItemLongClickListener mLongClickListener;
    private Context context;
    private HashMap<String, String> pictures;
    /**
     * Both winner fields stay null until updateWinner runs, and while either is null every row
     * gets the plain card background.
     */
    private String winner;
    private String winnerId;

    public CzarAdapter(Context context, HashMap<String, String> pictures) {
        mInflater = LayoutInflater.from(context);
        answers = new ArrayList<>();
        this.context = context;
        this.pictures = pictures;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.player_answer_for_horizontal_no_trash, parent, false);
        return new CzarAdapter.ViewHolder1(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        ViewHolder1 holder = (ViewHolder1) holder1;
        String answer = answers.get(position).get(WORDS);

        // A two-part answer looks like "1. Cat 2. Dog". The first part runs from index 3 up to
        // "2." and trims to "Cat". The second starts three characters after "2." and gives "Dog".
        if (answer.contains("1.") && answer.contains("2.")){
            String first = answer.substring(3, answer.indexOf("2.")).trim();
            String second = answer.substring(answer.indexOf("2.") + 3).trim();

            displayDeckIcon(getCardPicture(first), holder.iconLeft);

            displayDeckIcon(getCardPicture(second), holder.iconRight);

            holder.iconLeft.setVisibility(View.VISIBLE);
        } else {
            displayDeckIcon(getCardPicture(answer), holder.iconRight);

            holder.iconLeft.setVisibility(View.GONE);
        }

        holder.card.setText(answer);

        // Every branch sets a background, so a recycled row never keeps the highlight of the
        // answer it showed before.
        if(winner != null && winnerId != null) {
            // When either side has no real ID, the match falls back to the player name. Otherwise
            // only the IDs are compared, so players who share a name are told apart.
            if(winnerId.equals("NO_ID") || answers.get(position).get(ID).equals("NO_ID")){
                if(answers.get(position).get(PLAYER).equals(winner)) {
                    holder.itemView.setBackgroundResource(R.drawable.answer_background_picked);
                } else {
                    holder.itemView.setBackgroundResource(R.drawable.bg_card);
                }
            } else if (winnerId.equals(answers.get(position).get(ID))) {
                holder.itemView.setBackgroundResource(R.drawable.answer_background_picked);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.bg_card);
            }
        } else holder.itemView.setBackgroundResource(R.drawable.bg_card);
    }

    /**
     * Names starting with "deck" are looked up as drawables in this package, and "deck0" becomes
     * the launcher icon. Anything else is loaded by Glide as an image address. Nothing is drawn
     * once the activity is finishing.
     */
    public void displayDeckIcon(String deck, ImageView imageView) {
        if(deck.startsWith("deck")) {
            if(deck.equals("deck0")) deck = "ic_launcher";
            if (!((Activity) context).isFinishing())
                imageView.setImageResource(context.getResources()
                        .getIdentifier(deck, "drawable", context.getPackageName()));
        } else {
            if (!((Activity) context).isFinishing())
                Glide.with(context).load(deck).into(imageView);
        }
    }

    /**
     * Returns "deck0", which displayDeckIcon shows as the launcher icon, when the card has no
     * picture entry.
     */
    private String getCardPicture(String card) {
        String link;

        if(pictures.containsKey(card)) {
            link = pictures.get(card);
        }
        else link = "deck0";

        return link;
    }

    @Override
    public int getItemCount() {
        return answers.size();
    }

    /**
     * Only stores the values, so the highlight appears once the caller notifies the adapter.
     */
    public void updateWinner(String idOfWinner, String nameOfWinner) {
        winnerId = idOfWinner;
        winner = nameOfWinner;
    }

    public class ViewHolder1 extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView card;
        public ImageView iconLeft;
        public ImageView iconRight;

        public ViewHolder1(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.answer);
            iconLeft = itemView.findViewById(R.id.icon_left);
            iconRight = itemView.findViewById(R.id.icon_right);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mLongClickListener != null) mLongClickListener.onItemLongClick(v, getAdapterPosition());
            // Returning true consumes the long press, so onClick does not also fire for it.
            return true;
        }
    }

    /**
     * Replaces the list contents without notifying the adapter, so the caller must trigger the
     * redraw; clearCards behaves the same way.
     */
    public void swapCards(List<HashMap<String, String>> data){
        Log.v(TAG, "[swapCards] " + data.toString());

        answers.clear();

        answers.addAll(data);
    }

    public void removeIfNotContained(Map<String, UserInRoom> map) {
        Set<String> playerIds = map.keySet();

        // Removal goes through the iterator so the list can shrink while it is walked. Any answer
        // whose ID is not a key of the map, including "NO_ID", is dropped before the redraw.
        for(Iterator<HashMap<String, String>> iterator = answers.iterator(); iterator.hasNext();) {
            HashMap<String, String> answer = iterator.next();

            if(!playerIds.contains(answer.get(ID))) {
                iterator.remove();
            }
        }

        notifyDataSetChanged();
    }

    public void clearCards() {
        answers.clear();
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public void setLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.mLongClickListener = itemLongClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view, int position);
    }
}
