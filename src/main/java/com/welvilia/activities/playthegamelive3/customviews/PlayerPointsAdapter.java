/*
 * Shows each player in the room as a row with a round profile picture and "name : points", and
 * reports taps on the rows. updateUsers replaces the list and redraws it. onBindViewHolder flashes
 * the row whose ID was set by highlightItem, then lets PlayerPointsVH.bind fill in the text,
 * picture and click handling. Each tap pushes that row's user into a PublishSubject, which callers
 * subscribe to through getOnClickListener.
 */
package com.welvilia.activities.playthegamelive3.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welvilia.R;
import com.welvilia.model.UserInRoom;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlayerPointsAdapter extends RecyclerView.Adapter<PlayerPointsAdapter.PlayerPointsVH> {

    private Context context;
    private List<UserInRoom> users;
    private PublishSubject<UserInRoom> onClickListener;
    /**
     * "NO_ID" means no row is highlighted.
     */
    private String highlightedID = "NO_ID";

    public PlayerPointsAdapter(Context context) {
        this.context = context;
        this.users = Collections.emptyList();

        onClickListener = PublishSubject.create();
    }

    public PlayerPointsAdapter(Context context, List<UserInRoom> users) {
        this.context = context;
        this.users = users;

        onClickListener = PublishSubject.create();
    }

    public void updateUsers(List<UserInRoom> users) {
        Log.v("Users", String.valueOf(users));

        this.users = users;
        notifyDataSetChanged();
    }

    public PublishSubject<UserInRoom> getOnClickListener() {
        return onClickListener;
    }

    @NonNull
    @Override
    public PlayerPointsVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.player_point, parent, false);

        return new PlayerPointsVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PlayerPointsVH holder, int position) {
        // The null check on the user's ID keeps equals from running on a missing ID.
        if(!highlightedID.equals("NO_ID") && users.get(position).id != null && users.get(position).id.equals(highlightedID)) {
            holder.highlight();
        }

        holder.bind(context, users.get(position), onClickListener);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Only stores the ID, so the flash plays when that row is next bound after the caller redraws.
     */
    public void highlightItem(String id) {
        this.highlightedID = id;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<UserInRoom> getUsers() {
        return users;
    }

    public static class PlayerPointsVH extends RecyclerView.ViewHolder {

        @BindView(R.id.profile)
        ImageView profile;
        @BindView(R.id.points)
        TextView points;

        public PlayerPointsVH(@NonNull View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }

        public void bind(Context context, UserInRoom user, PublishSubject<UserInRoom> listener) {
            // A null user leaves the row as it was, with its earlier text, picture and click
            // handler.
            if(user == null) return;

            if(user.name == null) {
                points.setText(R.string.no_name_found);
            } else {
                String name = user.name;

                // A name longer than the max_chars resource is shortened before " : " and the
                // points are added. For example, "Anna Smith" with 12 points becomes "Anna S. :
                // 12" when the limit is under ten.
                if(isNameTooLong(context, name)) {
                    name = getTrimmedName(context, name);
                }

                name += " : " + user.points;

                points.setText(name);
            }

            // "Empty" is treated like a missing picture, and both show the default face.
            if(user.picture == null || user.picture.equals("Empty")) {
                Glide.with(context)
                        .load(R.drawable.ic_face_black_48dp)
                        .apply(RequestOptions.circleCropTransform())
                        .into(profile);
            } else {
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .error(R.drawable.ic_face_black_48dp)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                        .apply(RequestOptions.circleCropTransform());

                Glide.with(context)
                        .load(user.picture)
                        .apply(options)
                        .into(profile);
            }

            // Set on every bind, replacing the earlier handler, so a recycled row reports the user
            // it now shows.
            itemView.setOnClickListener(view -> {
                listener.onNext(user);
            });
        }

        boolean isNameTooLong(Context context, String name) {
            return name.length() > context.getResources().getInteger(R.integer.max_chars);
        }

        String getTrimmedName(Context context, String name) {
            // A name containing a space keeps its first word plus the next initial. A single word
            // is cut to max_chars characters and given a dot, so with a limit of 5, "Alexandra"
            // becomes "Alexa.".
            if (name.trim().contains(" ")) {
                return getTrimmedNameWithLastName(name);
            } else {
                return getTrimmedNameWithoutLastName(context, name);
            }
        }

        String getTrimmedNameWithoutLastName(Context context, String name) {
            return name.substring(0, context.getResources().getInteger(R.integer.max_chars)).concat(".");
        }

        /**
         * In "Anna Smith" the first space is at index 4. The text up to and including it is "Anna
         * ", the next character is "S", and the result is "Anna S.".
         */
        String getTrimmedNameWithLastName(String name) {
            return name.substring(0, name.indexOf(" ") + 1)
                    .concat(name.substring(name.indexOf(" ") + 1, name.indexOf(" ") + 2))
                    .concat(".");
        }

        /**
         * The row background must be a TransitionDrawable. It runs forward for 300 ms, then runs
         * back on the main thread once a 300 ms timer fires, so the row flashes and returns to
         * normal. The subscription is not kept, which is why the CheckResult warning is
         * suppressed.
         */
        @SuppressLint("CheckResult")
        public void highlight() {
            TransitionDrawable td = (TransitionDrawable) itemView.getBackground();

            td.startTransition(300);

            Single.timer(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((aLong, throwable) -> {
                        td.reverseTransition(300);
                    });
        }
    }
}
