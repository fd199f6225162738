/*
 * Drives a list for choosing friends, with rows for picked users, search rows and one add-row
 * button. Each row's type is derived only from the counter size and the picked list, so changing
 * either and calling notifyDataSetChanged is enough to redraw. Search rows query Firestore for an
 * exact name match, either after typing pauses or on demand, and show the hits in a dropdown;
 * picking one appends it to pickedUsers. The user passed to the constructor sits at position 0,
 * which has no remove button.
 */
package com.welvilia.activities.findfriends;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.model.User;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FindFriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Milliseconds that typing must pause before an automatic search.
     */
    public static final int DEBOUNCE_TIME = 700;
    private final int PICKING_FRIEND = 0;
    private final int FRIEND_PICKED = 1;
    private final int ADD_FRIEND = 2;
    /**
     * Number of user rows, picked plus search rows; it starts at 2, for the initial user and one
     * empty search row, and sizeUp caps it at 6.
     */
    private int size = 2;
    private Context mContext;
    private List<User> pickedUsers;

    public FindFriendsAdapter(Context mContext, User user) {
        this.mContext = mContext;
        this.pickedUsers = new ArrayList<>();
        this.pickedUsers.add(user);
    }

    @Override
    public FindFriendsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case PICKING_FRIEND:
                final FindFriendsHolder findFriendsHolder = new FindFriendsHolder(LayoutInflater.from(mContext).inflate(R.layout.find_friend_item, parent, false));
                final FindFriendsAdapter adapter = this;
                // Subscribed once per created holder, so the stream follows the holder across
                // rebinds; text must settle for DEBOUNCE_TIME, be longer than 3 characters and not
                // equal a picked name before Firestore is queried, e.g. "anna" searches and "ann"
                // does not.
                RxTextView.textChanges(findFriendsHolder.userName)
                        .debounce(DEBOUNCE_TIME, TimeUnit.MILLISECONDS)
                        .map(CharSequence::toString)
                        .filter(s -> s.length() > 3)
                        .filter(name -> !adapter.pickedUsersContains(name))
                        .flatMapSingle(adapter::searchUsers)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(list -> adapter.showSearchResult(findFriendsHolder, list),
                                throwable -> Log.e("ERROR", throwable.getLocalizedMessage())
                        );
                return findFriendsHolder;

            case FRIEND_PICKED:
                return new PickedFriendsHolder(LayoutInflater.from(mContext).inflate(R.layout.friends_list_item_picked, parent, false));
            case ADD_FRIEND:
                return new AddFriendHolder(LayoutInflater.from(mContext).inflate(R.layout.add_friends_item, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case PICKING_FRIEND:
                setUpFindFriendsViewHolder((FindFriendsHolder) holder);
                break;
            case FRIEND_PICKED:
                // Picked rows read pickedUsers at the same index, which lines up because a row is
                // FRIEND_PICKED only when its position is below pickedUsers.size().
                setUpPickedFriendHolder((PickedFriendsHolder) holder, pickedUsers.get(position), position);
                break;
            case ADD_FRIEND:
                setUpAddFriendHolder((AddFriendHolder) holder);
                break;
            default:
                break;
        }
    }

    /**
     * Each tap on the add row calls sizeUp, which turns the add row into a new search row until
     * the cap is reached.
     */
    private void setUpAddFriendHolder(AddFriendHolder holder) {
        final FindFriendsAdapter adapter = this;
        RxView.clicks(holder.addFriend)
                .subscribe(aVoid -> adapter.sizeUp());
    }

    private void setUpPickedFriendHolder(PickedFriendsHolder holder, final User user, int pos) {
        holder.name.setText(user.name);
        Utills.displayUserProfile(user.profile_picture, mContext, holder.profilePicture);
        if (pos == 0)
            holder.x.setVisibility(View.GONE);
        else {
            holder.x.setVisibility(View.VISIBLE);
            final FindFriendsAdapter adapter = this;
            // Removal shrinks both the list and size by one, e.g. size 3 with two picked users
            // becomes size 2 with one, and the row count drops from 4 to 3.
            RxView.clicks(holder.x).subscribe(aVoid -> {
                adapter.pickedUsers.remove(user);
                adapter.sizeDown();
                adapter.notifyDataSetChanged();
            });
        }
    }

    @SuppressLint("CheckResult")
    private void setUpFindFriendsViewHolder(final FindFriendsHolder holder) {
        // Clearing on bind makes a recycled row start empty; the empty text also reaches the
        // debounced stream, where the length filter drops it.
        holder.userName.setText("");
        holder.userName.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        final FindFriendsAdapter adapter = this;
        holder.userName.setOnEditorActionListener((view, i, event) -> {
            // The IME search key and the search button search any non-empty text at once, skipping
            // the length and duplicate checks of the debounced path.
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                if (holder.userName.getText().length() > 0)
                    adapter.searchUsers(holder.userName.getText().toString())
                            .subscribe(list -> adapter.showSearchResult(holder, list), throwable -> Log.e("ERROR", throwable.getLocalizedMessage()));
            }
            // Returning true consumes every editor action, not only search.
            return true;
        });
        holder.search.setOnClickListener(view -> {
            if (holder.userName.getText().length() > 0)
                adapter.searchUsers(holder.userName.getText().toString())
                        .subscribe(list -> adapter.showSearchResult(holder, list), throwable -> Log.e("ERROR", throwable.getLocalizedMessage()));
        });
    }

    private void showSearchResult(FindFriendsHolder holder, List<User> list) {
        // An empty result shows a not-found toast instead of an empty dropdown.
        if (list.size() > 0)
            displayUsersDropdown(holder, list);
        else
            Toast.makeText(mContext, R.string.please_check_friend_not_found, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("CheckResult")
    private Single<List<User>> searchUsers(@NonNull String name) {
        Log.v("INITIATED SEARCH", name);
        return queryFirebase(name);
    }

    private void displayUsersDropdown(@NonNull final FindFriendsHolder holder, final List<User> users) {
        // A new adapter replaces the old one for each result set, and the click listener captures
        // this list, so clicked positions map to the latest results.
        DropdownAdapter dropdownAdapter = new DropdownAdapter(mContext, users);
        holder.userName.setAdapter(dropdownAdapter);
        holder.userName.showDropDown();
        final FindFriendsAdapter adapter = this;
        holder.userName.setOnItemClickListener((parent, view, position, id) -> {
            // Duplicates are found by uid; a repeated pick shows a toast and clears the field
            // instead of adding.
            if (!adapter.pickedUsersContains(users.get(position))) {
                holder.userName.setText(users.get(position).name);
                // Appending turns the first search row into a picked row, because row types follow
                // pickedUsers.size().
                adapter.pickedUsers.add(users.get(position));
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(adapter.mContext, R.string.cant_add_same_friend_twice, Toast.LENGTH_SHORT).show();
                holder.userName.getText().clear();
            }
        });
    }

    /**
     * Matches by uid, used for dropdown picks; the overload below matches by exact name to filter
     * typed text before a search.
     */
    private boolean pickedUsersContains(User newUser) {
        for (User user : pickedUsers)
            if (user.uid.equals(newUser.uid))
                return true;
        return false;
    }

    private boolean pickedUsersContains(String name) {
        for (User user : pickedUsers)
            if (user.name.equals(name))
                return true;
        return false;
    }

    /**
     * Exact match on the "name" field of the Firestore users. Each subscription emits once, with an
     * empty list when nobody matches.
     */
    private Single<List<User>> queryFirebase(String name) {
        final FindFriendsAdapter adapter = this;
        return Single.create(emitter -> FirebaseFirestore.getInstance().collection("users")
                .whereEqualTo("name", name)
                .get()
                .addOnCompleteListener(new FriendSearchListener(adapter,
                        emitter)));
    }

    public int sizeUp() {
        // Grows by one up to 6, e.g. 5 becomes 6, and then stays at 6; the value returned is the
        // size after the call.
        if (size != 6) {
            size++;
            notifyDataSetChanged();
        }
        return size;
    }

    public void sizeDown() {
        // Called together with a removal from pickedUsers so the row layout stays in step.
        size--;
    }

    public int getUsersSize() {
        return pickedUsers.size();
    }

    public List<User> getPickedUsers() {
        // Returns the live list, not a copy, so changes made by callers reach the adapter.
        return pickedUsers;
    }

    @Override
    public int getItemCount() {
        // Below the cap there is one extra row for the add button, e.g. size 3 gives 4 rows; at 6
        // there are 6 rows and no add row, since no position then equals size.
        return size == 6 ? 6 : size + 1;
    }


    @Override
    public int getItemViewType(int position) {
        // The add row sits at index size, positions below pickedUsers.size() are picked users and
        // the rest are search rows; with size 2 and one picked user, row 0 is picked, 1 is search
        // and 2 is add.
        return position == size ? ADD_FRIEND : pickedUsers.size() > position ? FRIEND_PICKED : PICKING_FRIEND;
    }


    private static class FindFriendsHolder extends RecyclerView.ViewHolder {
        AutoCompleteTextView userName;
        ImageButton search;

        public FindFriendsHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.searchName);
            search = itemView.findViewById(R.id.search);
        }
    }

    /**
     * Extending FindFriendsHolder lets onCreateViewHolder return one declared type for all three
     * row kinds.
     */
    private static class AddFriendHolder extends FindFriendsHolder {
        ImageButton addFriend;

        public AddFriendHolder(View itemView) {
            super(itemView);
            addFriend = itemView.findViewById(R.id.add_friend);
        }
    }

    private static class PickedFriendsHolder extends FindFriendsHolder {
        TextView name;
        ImageView profilePicture;
        ImageButton x;

        public PickedFriendsHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            profilePicture = itemView.findViewById(R.id.profile_picture);
            x = itemView.findViewById(R.id.x);
        }
    }


}
