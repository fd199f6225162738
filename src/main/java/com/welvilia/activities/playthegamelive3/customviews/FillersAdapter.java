/*
 * Lists the player's answer cards in a RecyclerView, with a discard button on each card. Card
 * texts come from a constructor or from swapCards. onBindViewHolder splits two-part answers and
 * resolves each part's icon through the pictures map, the same way CzarAdapter does. Row taps and
 * long taps go to listeners set from outside, and discard taps are published as position and row
 * view through onDiscardListener().
 */
package com.welvilia.activities.playthegamelive3.customviews;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.welvilia.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FillersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so changes to the caller's list appear after the next notify.
     * The two-argument constructor starts with an immutable empty list.
     */
    private List<String> cards;

    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private ItemLongClickListener mLongClickListener;
    private Context context;
    /**
     * A PublishSubject delivers only the taps that happen after a subscriber has subscribed;
     * earlier taps are not replayed.
     */
    private PublishSubject<Pair<Integer, View>> onDiscardListener;
    private HashMap<String, String> pictures;

    public FillersAdapter(Context context, HashMap<String, String> pictures) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.pictures = pictures;

        this.cards = Collections.emptyList();

        onDiscardListener = PublishSubject.create();
    }

    public FillersAdapter(Context context, List<String> cards, HashMap<String, String> pictures) {
        mInflater = LayoutInflater.from(context);
        this.cards = cards;
        this.context = context;
        this.pictures = pictures;

        onDiscardListener = PublishSubject.create();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.player_answer_for_horizontal, parent, false);
        return new FillersAdapter.ViewHolder1(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        ViewHolder1 holder = (ViewHolder1) holder1;
        String answer = cards.get(position);

        // Uses the same split as CzarAdapter, so "1. Cat 2. Dog" gives "Cat" for the left icon and
        // "Dog" for the right one.
        if(answer.contains("1.") && answer.contains("2.")){
            String first = answer.substring(3, answer.indexOf("2.")).trim();
            String second = answer.substring(answer.indexOf("2.") + 3).trim();

            displayDeckIcon(getCardPicture(first), holder.iconLeft);

            displayDeckIcon(getCardPicture(second), holder.iconRight);

            holder.iconLeft.setVisibility(View.VISIBLE);
        } else {

            displayDeckIcon(getCardPicture(answer), holder.iconRight);

            // A single answer shows only the right icon, and the left one is removed from the
            // layout.
            holder.iconLeft.setVisibility(View.GONE);
        }

        holder.card.setText(answer);
    }

    /**
     * Names starting with "deck" resolve to drawables, with "deck0" shown as the launcher icon,
     * and other values are loaded by Glide. The icon is skipped while the activity is finishing.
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

    private String getCardPicture(String card) {
        String link;

        // Cards with no picture entry fall back to "deck0".
        if(pictures.containsKey(card)) {
            link = pictures.get(card);
        }
        else link = "deck0";

        return link;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Swaps in the caller's list by reference and redraws every row at once.
     */
    public void swapCards(List<String> data){
        this.cards = data;
        notifyDataSetChanged();
    }

    public class ViewHolder1 extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        @BindView(R.id.answer)
        TextView card;
        @BindView(R.id.icon_left)
        ImageView iconLeft;
        @BindView(R.id.icon_right)
        ImageView iconRight;
        @BindView(R.id.discard)
        ImageView discard;

        public ViewHolder1(View itemView) {
            super(itemView);
            // Must run before the discard listener is attached, because binding is what fills the
            // discard field.
            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // Emits the position and item view when the discard button is tapped
            discard.setOnClickListener(v -> onDiscardListener.onNext(new Pair<>(getAdapterPosition(), itemView)));
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (mLongClickListener != null) mLongClickListener.onItemLongClick(v, getAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    public Observable<Pair<Integer, View>> onDiscardListener() {
        return onDiscardListener;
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
