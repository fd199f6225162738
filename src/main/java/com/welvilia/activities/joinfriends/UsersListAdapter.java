/*
 * Binds the invited friends of a waiting room to a RecyclerView. Each row shows the user's picture
 * and name, and a status that reads joined only when the user's status equals
 * Constants.GameConst.JOINED, otherwise not joined. The list is kept by reference, and swapData
 * rebinds every row.
 */
package com.welvilia.activities.joinfriends;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.helpers.Constants;
import com.welvilia.model.UserInRoom;

import java.util.List;

/**
 * The invited friends with picture, name and whether each has joined the room yet.
 */
public class UsersListAdapter extends RecyclerView.Adapter<UsersListAdapter.UserVH> {

    private final WaitingForEverybodyToJoin activity;
    private List<UserInRoom> users;

    public UsersListAdapter(WaitingForEverybodyToJoin activity, List<UserInRoom> users) {
        this.activity = activity;
        this.users = users;
    }

    /**
     * Keeps the given list by reference and redraws all rows.
     */
    public void swapData(List<UserInRoom> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public UserVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for layout parameters but not attached, because RecyclerView
        // attaches the row itself.
        return new UserVH(LayoutInflater.from(activity).inflate(R.layout.user_in_room_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UserVH holder, int position) {
        UserInRoom user = users.get(position);
        holder.name.setText(user.name);
        // The comparison starts from the constant, so a null or unknown status shows as not
        // joined.
        holder.status.setText(Constants.GameConst.JOINED.equals(user.status)
                ? R.string.room_status_joined : R.string.room_status_not_joined);
        Utills.displayUserProfile(user.picture, activity, holder.picture);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Looks up the three views once per inflated row, so binding does not search the view tree
     * again.
     */
    public static class UserVH extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView name;
        final TextView status;

        public UserVH(@NonNull View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.profile_picture);
            name = itemView.findViewById(R.id.name);
            status = itemView.findViewById(R.id.status);
        }
    }
}
