/*
 * Lists the user's friends with their names and round profile pictures, and lets the user pick up
 * to five of them by tapping rows. Each row's click toggles the Selectable bound to it and keeps
 * the static pickedCount and FriendPicturesAdapter.checkedFriends in step. It also bumps the
 * shared counter label with a short scale animation. Binding copies each Selectable's selection
 * into the checkbox and the row, and tags the checkbox with the Selectable so the click handler
 * can find it. FriendPicturesAdapter also decrements pickedCount and clears selections in the list
 * it was given when a friend is removed there.
 */
package com.welvilia.activities.friendsfacebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welvilia.R;
import com.welvilia.model.Selectable;

import java.util.HashMap;
import java.util.List;

public class FriendsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    TextView pick_friends;
    private final Context mContext;
    private final List<Selectable> mRecyclerViewItems;
    /**
     * Number of picks, shared with FriendPicturesAdapter, which decrements it on removal; it is
     * reset to 0 each time this adapter is constructed and capped at 5 by the click handler.
     */
    public static Integer pickedCount;

    public FriendsListAdapter(Context context, List<Selectable> recyclerViewItems, TextView pick_friends) {
        this.mContext = context;
        this.mRecyclerViewItems = recyclerViewItems;
        pickedCount = 0;
        this.pick_friends = pick_friends;
        pick_friends.setText(String.valueOf(pickedCount));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friends_list_item, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        // The listener is set once per created row and finds its friend through the checkbox tag,
        // which onBindViewHolder refreshes, so it stays correct when the row is recycled for
        // another friend.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Below the limit a tap toggles the pick; for example, with four picked, picking a
                // fifth makes the count 5, and a later tap on an unpicked friend falls to the else
                // branch and is ignored.
                if (pickedCount < 5) {
                    // The row grows to 110% over 150 ms and shrinks back in the end action.
                    view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150);
                                }
                            })
                            .start();
                    CheckBox cb = view.findViewById(R.id.checkBox);
                    // The checkbox is set to the opposite of the model, which a removal in the
                    // picture strip may have cleared, and is then copied to the model and the row.
                    cb.setChecked(!((Selectable) cb.getTag()).isSelected());
                    Selectable contact = (Selectable) cb.getTag();
                    contact.setSelected(cb.isChecked());
                    view.setSelected(cb.isChecked());

                    if (cb.isChecked()) {
                        pickedCount++;
                        // Picks are recorded as NAME and ID maps and appended, so the picture
                        // strip shows them in pick order.
                        HashMap<String, String> friend = new HashMap<String, String>();
                        friend.put("NAME", contact.getName());
                        friend.put("ID", contact.getId());
                        FriendPicturesAdapter.checkedFriends.add(friend);
                        pick_friends.setText(String.valueOf(pickedCount));
                        pick_friends.animate().scaleX(1.3f).scaleY(1.3f).setDuration(150)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        pick_friends.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150);
                                    }
                                });
                    } else {
                        pickedCount--;
                        // A fresh map with the same two entries removes the first equal entry from
                        // checkedFriends, since HashMap equality compares contents rather than
                        // identity.
                        HashMap<String, String> friend = new HashMap<String, String>();
                        friend.put("NAME", contact.getName());
                        friend.put("ID", contact.getId());
                        FriendPicturesAdapter.checkedFriends.remove(friend);
                        pick_friends.setText(String.valueOf(pickedCount));
                        pick_friends.animate().scaleX(1.3f).scaleY(1.3f).setDuration(150)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        pick_friends.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150);
                                    }
                                });
                    }
                }
                else {
                    // At the limit, only unpicking is allowed, and a tap on a friend who is not
                    // picked does nothing.
                    CheckBox cb = view.findViewById(R.id.checkBox);
                    if(((Selectable) cb.getTag()).isSelected()) {
                        // Flips the checkbox and copies it to the model and the row; for example,
                        // at 5 picks, unpicking one leaves the count at 4, so the next tap on an
                        // unpicked friend is allowed again.
                        cb.setChecked(!cb.isChecked());
                        Selectable contact = (Selectable) cb.getTag();
                        contact.setSelected(cb.isChecked());
                        view.setSelected(cb.isChecked());
                        pickedCount--;
                        HashMap<String, String> friend = new HashMap<String, String>();
                        friend.put("NAME", contact.getName());
                        friend.put("ID", contact.getId());
                        FriendPicturesAdapter.checkedFriends.remove(friend);
                        pick_friends.setText(String.valueOf(pickedCount));
                        pick_friends.animate().scaleX(1.3f).scaleY(1.3f).setDuration(150)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        pick_friends.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150);
                                    }
                                });
                    }
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder pvh = (MyViewHolder) holder;
        Selectable contact = mRecyclerViewItems.get(position);
        pvh.name.setText(contact.getName());
        pvh.name.setTag(contact);
        // Text colour and shadow are set on every bind, so recycled rows get the same styling.
        pvh.name.setTextColor(mContext.getResources().getColor(android.R.color.white));
        pvh.name.setShadowLayer(2.0f, 1.5f, 1.3f, mContext.getResources().getColor(R.color.colorPrimaryDark));
        // The picture is loaded by friend ID with a circle crop, as in the picture strip.
        String picturelink = "https://graph.facebook.com/" + mRecyclerViewItems.get(position).getId() + "/picture?redirect=true&width=300&height=300";
        Glide.with(mContext).load(picturelink).apply(RequestOptions.circleCropTransform()).into(pvh.profile);
        // Checkbox and row selection are restored from the model because recycled views keep the
        // previous friend's state; the checkbox tag set next is what the click handler reads.
        pvh.checkBox.setChecked(contact.isSelected());
        pvh.checkBox.setTag(contact);
        pvh.layout.setSelected(contact.isSelected());
    }

    @Override
    public int getItemCount() {
        return mRecyclerViewItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so every row uses the friends_list_item layout.
        return 1;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        CheckBox checkBox;
        ImageView profile;
        RelativeLayout layout;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            checkBox = view.findViewById(R.id.checkBox);
            profile = view.findViewById(R.id.profile_picture);
            layout = view.findViewById(R.id.layout);
        }
    }
}
