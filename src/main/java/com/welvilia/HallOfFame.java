/*
 * Activity showing a live leaderboard of the 15 users with the most wins in Firestore. A snapshot
 * listener rebuilds the rows and the list adapter on every change to the query result. onDestroy
 * removes the listener. Opening the screen logs an analytics event.
 */
package com.welvilia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.welvilia.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HallOfFame extends AppCompatActivity {

    ArrayList<HashMap<String, String>> scores;

    ProgressBar progressBar;

    ListenerRegistration rankingsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hall_of_fame);

        ((TextView) findViewById(R.id.title)).setText(R.string.most_wins);

        final HallOfFame activity = this;

        ImageButton cross = findViewById(R.id.x);
        cross.setOnClickListener(view -> activity.finish());

        progressBar = findViewById(R.id.progress_bar);

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Descending order by wins with a limit of 15, so a row's position plus one is its rank.
        Query query = firestore.collection("users").orderBy("wins", Query.Direction.DESCENDING).limit(15);

        Bundle params = new Bundle();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("opened_rankings", params);


        final ListView list_view = findViewById(R.id.highscores_list);

        // Fires with the initial result and again after each change; each time a new scores list
        // and adapter replace the old ones, so the list matches the latest snapshot.
        rankingsListener = query.addSnapshotListener((documentSnapshots, error) -> {
            if (error != null) {
                // On error a toast shows the message, and the current list and progress bar are
                // left as they are.
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                return;
            }

            scores = new ArrayList<>();
            List<User> users = documentSnapshots.toObjects(User.class);

            for (User user : users) {
                HashMap<String, String> item = new HashMap<>();
                item.put("NAME", user.name);
                item.put("WINS", String.valueOf(user.wins));
                // The picture is stored as a string so that getView can compare it with the
                // "Empty" marker.
                item.put("PROFILE_PICTURE", String.valueOf(user.profile_picture));
                scores.add(item);
            }

            SimpleAdapter adapter = new SimpleAdapter(activity, scores, R.layout.friends_list_item_highscore,
                    new String[]{"NAME", "WINS"},
                    new int[]{R.id.title, R.id.wins}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // A recycled row view is reused when given; otherwise the row layout is
                    // inflated.
                    if (convertView == null) {
                        LayoutInflater mInflater = getLayoutInflater();
                        convertView = mInflater.inflate(R.layout.friends_list_item_highscore, parent, false);
                    }

                    TextView title = convertView.findViewById(R.id.title);
                    title.setText(scores.get(position).get("NAME"));

                    TextView rank = convertView.findViewById(R.id.numb);
                    // Rank comes from the row position: position 0 shows 1 and the last of 15 rows
                    // shows 15.
                    rank.setText(String.valueOf(position + 1));

                    TextView points = convertView.findViewById(R.id.points);
                    points.setText(scores.get(position).get("WINS"));

                    ImageView imageView = convertView.findViewById(R.id.profile_picture);

                    // The "Empty" marker shows the default face icon; any other value is loaded as
                    // an image source. Both are circle-cropped.
                    if (scores.get(position).get("PROFILE_PICTURE").equals("Empty")) {
                        Glide.with(activity).load(R.drawable.ic_face_black_48dp).apply(RequestOptions.circleCropTransform()).into(imageView);
                    } else {
                        Glide.with(activity).load(scores.get(position).get("PROFILE_PICTURE")).apply(RequestOptions.circleCropTransform()).into(imageView);
                    }

                    return convertView;
                }
            };

            list_view.setAdapter(adapter);

            // The progress bar is hidden once the first successful snapshot is displayed.
            progressBar.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the registration stops snapshot callbacks from reaching this activity after it
        // is destroyed.
        rankingsListener.remove();
    }

}
