/*
 * Lets the player pick a points value (5, 10 or 15) and a seconds value (30, 45 or 60), stored as
 * ints under the POINTS and SECONDS keys in the private "settings" preferences file. onCreate
 * first marks the buttons matching the stored values as selected. It then gives each button a
 * listener that selects it alone in its group and saves its value at once, so there is no separate
 * save step. The points buttons also play a short pulse animation.
 */
package com.welvilia.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welvilia.R;

public class SettingsActivity extends AppCompatActivity {

    @BindView(R.id.points_5)
    Button points5;
    @BindView(R.id.points_10)
    Button points10;
    @BindView(R.id.points_15)
    Button points15;
    @BindView(R.id.speed_fast)
    Button fast;
    @BindView(R.id.speed_normal)
    Button normal;
    @BindView(R.id.speed_slow)
    Button slow;
    /**
     * Keys for the seconds and points values in the "settings" file; public so other classes can
     * read the same entries.
     */
    public static final String SECONDS = "seconds";
    public static final String POINTS = "points";
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Binding has to follow setContentView so the six annotated buttons can be found in the
        // inflated layout; the listeners below use those fields.
        ButterKnife.bind(this);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.settings);
        ImageButton close = findViewById(R.id.x);
        // Closing only finishes the activity, since every choice is already saved when its button
        // is clicked.
        close.setOnClickListener(v -> finish());

        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The defaults 45 and 10 match the normal and points10 buttons. A stored value outside the
        // listed cases leaves no button in that group selected.
        int seconds = settings.getInt(SECONDS, 45);
        int points = settings.getInt(POINTS, 10);
        switch (points) {
            case 5:
                points5.setSelected(true);
                break;
            case 10:
                points10.setSelected(true);
                break;
            case 15:
                points15.setSelected(true);
                break;
        }

        switch (seconds) {
            case 30:
                fast.setSelected(true);
                break;
            case 45:
                normal.setSelected(true);
                break;
            case 60:
                slow.setSelected(true);
                break;
        }

        // Each click deselects the other two buttons of its group so just one stays highlighted,
        // then saves with apply(), which updates the in-memory value at once and writes to disk in
        // the background.
        fast.setOnClickListener(v -> {
            fast.setSelected(true);
            normal.setSelected(false);
            slow.setSelected(false);
            settings.edit().putInt(SECONDS, 30).apply();
        });

        normal.setOnClickListener(v -> {
            fast.setSelected(false);
            normal.setSelected(true);
            slow.setSelected(false);
            settings.edit().putInt(SECONDS, 45).apply();
        });

        slow.setOnClickListener(v -> {
            fast.setSelected(false);
            normal.setSelected(false);
            slow.setSelected(true);
            settings.edit().putInt(SECONDS, 60).apply();
        });

        // Unlike the speed buttons, points buttons also pulse through scaleUpDown.
        points5.setOnClickListener(v -> {
            points5.setSelected(true);
            points10.setSelected(false);
            points15.setSelected(false);
            scaleUpDown(v);
            settings.edit().putInt(POINTS, 5).apply();

        });

        points10.setOnClickListener(v -> {
            points5.setSelected(false);
            points10.setSelected(true);
            points15.setSelected(false);
            scaleUpDown(v);
            settings.edit().putInt(POINTS, 10).apply();

        });

        points15.setOnClickListener(v -> {
            points5.setSelected(false);
            points10.setSelected(false);
            points15.setSelected(true);
            scaleUpDown(v);
            settings.edit().putInt(POINTS, 15).apply();
        });




    }

    /**
     * Grows the view to 120% over 150 ms, then the end action shrinks it back to normal size over
     * another 150 ms, about 300 ms in all.
     */
    private void scaleUpDown(View view) {
        view.animate()
                .scaleX(1.2f)
                .scaleY(1.2f)
                .setDuration(150).withEndAction(() -> view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(150));
    }
}
