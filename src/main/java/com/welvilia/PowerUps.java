/*
 * Shows a grid of two power-ups that the user can buy with coins, and adds 50 coins each time a
 * rewarded video ad pays out. The coin balance is cached in icoins. onResume reads it from the
 * user's Firestore document, a purchase subtracts the price and writes it back, and onRewarded
 * re-reads the stored balance before adding the reward. The number owned of each power-up is kept
 * in the INVENTORY shared preferences under its name, and the grid adapter displays it; the
 * adapter is rebuilt after every purchase. The ad is loaded at creation and again after each
 * close, and a tap that comes before loading finishes sets a flag so the ad shows as soon as it
 * loads.
 */
package com.welvilia;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PowerUps extends AppCompatActivity implements RewardedVideoAdListener {
    private RewardedVideoAd mAd;
    FirebaseFirestore firestore;
    /**
     * Cached balance that stays 0 until onResume's read completes, so before then every price
     * check sends the user to the not-enough-coins toast.
     */
    int icoins;
    TextView coins;
    /**
     * Firestore document id of the signed-in user, taken from Utills; every read and write of the
     * coins field goes to this document.
     */
    String myId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_ups);

        firestore = FirebaseFirestore.getInstance();
        myId = Utills.getMyId(this);
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);
        // Starts the first ad load here; every later load is started from onRewardedVideoAdClosed.
        loadRewardedVideoAd();

        final GridView powerUps = findViewById(R.id.topic_decks);
        coins = findViewById(R.id.coins_amount);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Button reward = findViewById(R.id.reward_video);
        reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mAd.isLoaded())
                    mAd.show();
                else {
                    // Lets onRewardedVideoAdLoaded show the ad as soon as loading finishes, so the
                    // user doesn't need a second tap.
                    clicked_before_loading = true;
                    Toast.makeText(PowerUps.this, "Video loading...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Each map is one grid cell: NAME is also the INVENTORY preference key, TEXT is the
        // description, ICON is a drawable resource id and PRICE is an Integer cost in coins.
        final ArrayList<HashMap<String, Object>> power_ups = new ArrayList<>();

        HashMap<String, Object> refresher = new HashMap<>();
        refresher.put("NAME", "Refresher");
        refresher.put("TEXT", "Refresher!\n\nHaving bad cards? Discard the whole hand and get 8 new cards using this power-up!");
        refresher.put("ICON", R.drawable.ic_replay_black_24dp);
        refresher.put("PRICE", 50);
        power_ups.add(refresher);

        HashMap<String, Object> minus1 = new HashMap<>();
        minus1.put("NAME", "-1");
        minus1.put("TEXT", "-1!\n\nOponnent close to the victory? Stop him by decreasing his/her points by 1 using this power-up!");
        minus1.put("ICON", R.drawable.ic_exposure_neg_1_black_24dp);
        minus1.put("PRICE", 250);
        power_ups.add(minus1);

        adaptData(powerUps, power_ups);

        powerUps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                final String name = (String) power_ups.get(i).get("NAME");
                // Checks against the cached balance; for example, with 120 coins Refresher (50)
                // opens the dialog, while -1 (250) only shows the toast.
                if(icoins >= (Integer) power_ups.get(i).get("PRICE")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PowerUps.this);
                    builder.setTitle("Do you want to buy " + name + " power-up?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The balance is lowered before the write so that the new value is the
                            // one stored; for example, 120 - 50 = 70 is written.
                            icoins = icoins - (Integer) power_ups.get(i).get("PRICE");

                            Utills.updateUserField("coins", icoins, firestore, myId).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        // When the write fails, the price is added back so the
                                        // cached balance matches what is still stored, and the
                                        // inventory stays unchanged.
                                        icoins = icoins + (Integer) power_ups.get(i).get("PRICE");
                                        return;
                                    }
                                    String coin = String.valueOf(icoins);
                                    // Raises the owned count under the power-up's name, starting
                                    // from 0 if the key is missing, and only after the coin write
                                    // has succeeded.
                                    getSharedPreferences("INVENTORY", MODE_PRIVATE).edit().putInt(name, getSharedPreferences("INVENTORY", MODE_PRIVATE).getInt(name, 0) + 1).apply();
                                    // Setting a new adapter redraws the cells, so the updated "In
                                    // Inventory" count appears.
                                    adaptData(powerUps, power_ups);
                                    coins.setText(coin);
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                }else Toast.makeText(PowerUps.this, "You don't have enough coins!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void adaptData(GridView powerUps, final ArrayList<HashMap<String, Object>> power_ups){
        // getView is overridden and never calls the superclass, so the layout and the from/to
        // arrays passed here have no effect on the cells; the power_up layout is inflated instead.
        powerUps.setAdapter(new SimpleAdapter(this, power_ups, R.layout.player_answer, new String[] {"WORDS"}, new int[] {R.id.answer}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    // A recycled view is reused as it is, and the texts and icon below overwrite
                    // whatever it showed before.
                    convertView = getLayoutInflater().inflate(R.layout.power_up, null);
                }

                final TextView answer = convertView.findViewById(R.id.answer);
                ImageView icon = convertView.findViewById(R.id.icon);

                answer.setText(power_ups.get(position).get("TEXT").toString());

                TextView price = convertView.findViewById(R.id.price);
                price.setText(power_ups.get(position).get("PRICE").toString() + " Coins");

                icon.setImageDrawable(getResources().getDrawable((int) power_ups.get(position).get("ICON")));

                TextView inventory = convertView.findViewById(R.id.inInventory);
                // Shows the count that purchases (and sign-in) stored under the NAME key, or 0 if
                // none is stored.
                inventory.setText("In Inventory: " + getSharedPreferences("INVENTORY", MODE_PRIVATE).getInt(power_ups.get(position).get("NAME").toString(), 0));
                return convertView;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the ad along with the activity; it is resumed in onResume and destroyed in
        // onDestroy.
        mAd.pause(this);
    }

    private void loadRewardedVideoAd() {
        // No new request is made while an ad is already loaded, so calling this again doesn't
        // replace an ad that is ready.
        if (!mAd.isLoaded()){
            AdRequest.Builder builder = new AdRequest.Builder();
            // Any stored gender other than "male", including the default used when none is stored,
            // is sent as female.
            if(getSharedPreferences("TARGET", MODE_PRIVATE).getString("GENDER", " ").equals("male"))
                builder.setGender(AdRequest.GENDER_MALE);
            else builder.setGender(AdRequest.GENDER_FEMALE);
            // A stored value of zero means there is no birthday, so birthday targeting is skipped.
            if(getSharedPreferences("TARGET", MODE_PRIVATE).getLong("BIRTHDAY", 0) != 0)
                builder.setBirthday(new Date(getSharedPreferences("TARGET", MODE_PRIVATE).getLong("BIRTHDAY", 0)));
            // Location targeting is added only when a non-zero latitude is stored; longitude is
            // read with the same zero default.
            if(getSharedPreferences("TARGET", MODE_PRIVATE).getFloat("LAT", 0) != 0){
                Location location = new Location("dummy provider");
                location.setLatitude(getSharedPreferences("TARGET", MODE_PRIVATE).getFloat("LAT", 0));
                location.setLongitude(getSharedPreferences("TARGET", MODE_PRIVATE).getFloat("LONG", 0));
                builder.setLocation(location);
            }
            mAd.setRewardedVideoAdListener(this);
            mAd.loadAd(getResources().getString(R.string.rewarded_video_ad_unit), builder.build());
        }
    }

    @Override
    public void onResume() {
        mAd.resume(this);
        FirebaseDatabase.getInstance();
        // Refreshes the cached balance every time the screen comes back; if the read fails or
        // returns no result, the previous value is kept.
        firestore.collection("users").document(myId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(!task.isSuccessful())
                    return;
                if(task.getResult() == null)
                    return;
                User user = task.getResult().toObject(User.class);
                icoins = user.coins;
                String coin = String.valueOf(icoins);
                coins.setText(coin);
            }
        });
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {


    }

    boolean clicked_before_loading = false;

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.v("VIDEO", "LOADED");
        if(clicked_before_loading){
            mAd.show();
            clicked_before_loading = false;
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.v("VIDEO", "OPENED");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.v("VIDEO", "STARTED");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Loading again after each close means the next tap can show a fresh ad.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Adds the reward to the stored balance rather than to icoins; for example, a stored 70
        // becomes 120, and icoins is set to that value before the write.
        firestore.collection("users").document(myId).get().continueWithTask(stored -> {
            icoins = stored.getResult().toObject(User.class).coins + 50;
            return Utills.updateUserField("coins", icoins, firestore, myId);
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The toast shows only when both the read and the write that follows it succeeded.
                if (!task.isSuccessful()) return;
                Toast.makeText(PowerUps.this, "You got +50 coins!", Toast.LENGTH_SHORT).show();
                Log.v("COINS", String.valueOf(icoins));
                Log.v("COINS", String.valueOf(icoins));
            }
        });
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Log.v("VIDEO", "FAILED");
        // Shown for every failed load, including loads that no tap asked for.
        Toast.makeText(PowerUps.this, "No videos available, please try later!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow that onCreate enables just closes this screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
