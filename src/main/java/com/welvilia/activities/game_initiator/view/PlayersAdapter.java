/*
 * Fills a list widget with the players of a room, inflating player_in_room_item for each row and
 * setting its name and picture. The list is kept by reference, so the caller refreshes the rows
 * through swapData.
 */
package com.welvilia.activities.game_initiator.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.model.UserInRoom;

import java.util.ArrayList;

/**
 * The players waiting in the online room, each with picture and name.
 */
public class PlayersAdapter extends BaseAdapter {

    private final GameInitiatorActivity activity;
    private ArrayList<UserInRoom> players;

    public PlayersAdapter(GameInitiatorActivity activity, ArrayList<UserInRoom> players) {
        this.activity = activity;
        this.players = players;
    }

    /**
     * Keeps the given list by reference and redraws all rows.
     */
    public void swapData(ArrayList<UserInRoom> players) {
        this.players = players;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public Object getItem(int position) {
        return players.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a player across swaps.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only a missing one is inflated. Every field is set again
        // below, so no earlier player's data is left in the row.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.player_in_room_item, parent, false);
        }
        UserInRoom player = players.get(position);
        TextView name = convertView.findViewById(R.id.name);
        name.setText(player.name);
        ImageView picture = convertView.findViewById(R.id.profile_picture);
        Utills.displayUserProfile(player.picture, activity, picture);
        return convertView;
    }
}
