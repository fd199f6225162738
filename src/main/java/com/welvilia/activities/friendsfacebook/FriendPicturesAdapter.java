/*
 * Shows up to five picked friends as round profile pictures in a single row, and lets each one be
 * removed by tapping its button. The picks live in the static checkedFriends list, which
 * FriendsListAdapter appends to and removes from. The shared counter is
 * FriendsListAdapter.pickedCount. This adapter must be constructed before any pick is made,
 * because its constructor creates that list. Binding walks the five slots, popping in pictures for
 * filled slots and hiding empty ones, and a removal clears the friend's selection in the
 * Selectable list it was given, decrements the counter, drops the slot and rebinds.
 */
package com.welvilia.activities.friendsfacebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welvilia.R;
import com.welvilia.model.Selectable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendPicturesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private final List<Selectable> mRecyclerViewItems;
    /**
     * Shared with FriendsListAdapter; each entry maps "NAME" and "ID" to a friend's values and is
     * kept in pick order, so index i fills slot i.
     */
    public static ArrayList<HashMap<String, String>> checkedFriends;
    private TextView pick_friends;

    public List<Selectable> getList() {
        return mRecyclerViewItems;
    }

    public FriendPicturesAdapter(Context context, List<Selectable> recyclerViewItems, TextView pick_friends) {
        this.mContext = context;
        this.mRecyclerViewItems = recyclerViewItems;
        // Each construction replaces the list, so picks held by an earlier adapter are dropped.
        checkedFriends = new ArrayList<HashMap<String, String>>();
        this.pick_friends = pick_friends;
        // Shows the count kept in FriendsListAdapter.pickedCount, which its constructor sets to 0.
        pick_friends.setText(String.valueOf(FriendsListAdapter.pickedCount));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friends_list_item1, parent, false);
        return new MyViewHolder1(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final MyViewHolder1 holder1 = (MyViewHolder1) holder;
        // The five slots match the five views in the holder; for example, with three picks, slots
        // 0 to 2 show pictures and slots 3 and 4 are hidden if they were showing.
        for (int i = 0; i < 5; i++) {
            if (i < checkedFriends.size()) {
                // The picture URL is built from the friend's ID and loaded with a circle crop on
                // every bind, whether or not the slot was already showing.
                String picturelink = "https://graph.facebook.com/" + checkedFriends.get(i).get("ID") + "/picture?redirect=true&width=300&height=300";
                // Copied into a final local so that the listeners below keep this slot's index.
                final int slot = i;
                Glide.with(mContext).load(picturelink).apply(RequestOptions.circleCropTransform()).into(holder1.profiles.get(i));
                // Only a slot going from hidden to shown gets the entrance: the button fades in,
                // and the picture scales up to 110% over 200 ms, then settles back to 100% over
                // 100 ms.
                if (holder1.profiles.get(i).getVisibility() == View.GONE) {
                    holder1.profiles.get(i).setVisibility(View.VISIBLE);
                    ScaleAnimation popIn = new ScaleAnimation(0f, 1.1f, 0f, 1.1f);
                    popIn.setDuration(200);
                    AlphaAnimation fadeIn = new AlphaAnimation(0f, 1.0f);
                    fadeIn.setDuration(200);
                    holder1.buttons.get(i).setAnimation(fadeIn);
                    fadeIn.start();
                    holder1.buttons.get(i).setVisibility(View.VISIBLE);
                    popIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ScaleAnimation settleAnimation = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f);
                            settleAnimation.setDuration(100);
                            holder1.profiles.get(slot).setAnimation(settleAnimation);
                            settleAnimation.start();
                            // The remove listener is attached once the pop-in ends, and it reads
                            // checkedFriends at click time, so it acts on whichever friend
                            // occupies this slot at that moment.
                            holder1.buttons.get(slot).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Clears the matching Selectable by ID so the friends list
                                    // shows it unpicked when next bound; only the first match is
                                    // changed.
                                    for (int j = 0; j < mRecyclerViewItems.size(); j++) {
                                        if (mRecyclerViewItems.get(j).getId().equals(checkedFriends.get(slot).get("ID"))) {
                                            mRecyclerViewItems.get(j).setSelected(false);
                                            break;
                                        }
                                    }

                                    FriendsListAdapter.pickedCount--;
                                    pick_friends.setText(String.valueOf(FriendsListAdapter.pickedCount));
                                    pick_friends.animate().scaleX(1.3f).scaleY(1.3f).setDuration(150)
                                            .withEndAction(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pick_friends.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150);
                                                }
                                            });
                                    // Removing by index shifts later picks down one slot; the
                                    // rebind then refills the slots from the shorter list and
                                    // hides the last one.
                                    checkedFriends.remove(slot);
                                    notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    holder1.profiles.get(i).setAnimation(popIn);
                    popIn.start();
                }
            } else {
                // Empty slots are hidden at once along with their buttons, so a later pick into
                // this slot counts as hidden-to-shown and replays the entrance.
                if (holder1.profiles.get(i).getVisibility() == View.VISIBLE) {
                    ScaleAnimation popOut = new ScaleAnimation(1f, 0f, 1f, 0f);
                    popOut.setDuration(750);
                    popOut.setFillAfter(true);
                    holder1.profiles.get(i).setVisibility(View.GONE);
                    holder1.buttons.get(i).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row holds the whole strip of five slots.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Collects the five pictures and the five buttons into parallel lists, so slot i uses
     * profiles.get(i) and buttons.get(i).
     */
    public class MyViewHolder1 extends RecyclerView.ViewHolder {
        ArrayList<ImageView> profiles;
        ArrayList<ImageButton> buttons;
        RelativeLayout layout;

        public MyViewHolder1(View view) {
            super(view);
            ImageView profile = itemView.findViewById(R.id.profile);
            ImageView profile2 = itemView.findViewById(R.id.profile2);
            ImageView profile3 = itemView.findViewById(R.id.profile3);
            ImageView profile4 = itemView.findViewById(R.id.profile4);
            ImageView profile5 = itemView.findViewById(R.id.profile5);
            profiles = new ArrayList<ImageView>();
            profiles.add(profile);
            profiles.add(profile2);
            profiles.add(profile3);
            profiles.add(profile4);
            profiles.add(profile5);
            layout = itemView.findViewById(R.id.layout);
            ImageButton img1 = itemView.findViewById(R.id.img1);
            ImageButton img2 = itemView.findViewById(R.id.img2);
            ImageButton img3 = itemView.findViewById(R.id.img3);
            ImageButton img4 = itemView.findViewById(R.id.img4);
            ImageButton img5 = itemView.findViewById(R.id.img5);
            buttons = new ArrayList<ImageButton>();
            buttons.add(img1);
            buttons.add(img2);
            buttons.add(img3);
            buttons.add(img4);
            buttons.add(img5);
        }
    }
}
