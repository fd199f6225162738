/*
 * Feeds a fixed list of users into an AutoCompleteTextView dropdown, showing each user's profile
 * picture and name. Each inflated row keeps a holder in its tag, so the view lookups happen once
 * per inflated view. The filter returned by getFilter leaves the list as given, so the dropdown
 * shows every supplied user whatever text is typed.
 */
package com.welvilia.activities.findfriends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.model.User;

import java.util.List;

public class DropdownAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private List<User> users;

    public DropdownAdapter(Context mContext, List<User> users) {
        this.mContext = mContext;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs only hold for the current list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FriendViewHolder holder;
        // A new view gets a holder saved as its tag, while a recycled view takes its holder back
        // from the tag; both paths then rebind picture and name for this position.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.dropdown_list_item, parent, false);
            holder = new FriendViewHolder(view);
            Utills.displayUserProfile(users.get(position).profile_picture, mContext, holder.picture);
            holder.name.setText(users.get(position).name);
            view.setTag(holder);
        } else {
            holder = (FriendViewHolder) view.getTag();
            Utills.displayUserProfile(users.get(position).profile_picture, mContext, holder.picture);
            holder.name.setText(users.get(position).name);
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }
        };
    }

    /**
     * Used only as a field holder kept in the view tag; nothing here relies on RecyclerView
     * behaviour from the base class.
     */
    private static class FriendViewHolder extends RecyclerView.ViewHolder {

        ImageView picture;
        TextView name;

        public FriendViewHolder(View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.profile_picture);
            name = itemView.findViewById(R.id.name);
        }
    }
}
