/*
 * Shows a grid of two power-ups priced in coins and lets the player buy them with the coin balance
 * held in Shop.icoins. onCreateView builds the entries as maps. A SimpleAdapter whose getView
 * fills each power_up row itself draws them, reading the owned count from the "INVENTORY" shared
 * preferences under the entry's NAME. A click checks the balance, asks for confirmation, deducts
 * the price and writes the new balance through Utills.updateUserField. Only when that Task
 * succeeds is the inventory raised, mirrored to a user field, and the grid rebuilt. onCreate has
 * to run before onCreateView because it loads the strings the rows and dialog use.
 */
package com.welvilia.activities.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.R;
import com.welvilia.Utills;

import java.util.ArrayList;
import java.util.HashMap;

public class PowerUpsFragment extends Fragment {
    private Context mContext;
    private String refresher;
    private String refresherText;
    private String minusOneText;
    private FirebaseFirestore firestore;
    private String id;
    private String coins_string;
    private String doUWantToBuy;
    private String inInventoryString;
    private String power_up_string;

    /**
     * Used when the fragment is created without a context, for example when it is recreated. In
     * that case mContext and id stay null until onCreate fills them.
     */
    public PowerUpsFragment() {
        firestore = FirebaseFirestore.getInstance();
    }

    @SuppressLint("ValidFragment")
    public PowerUpsFragment(Context context) {
        Utills.logToAnalytics("ViewedPowerUps", context);
        mContext = context;
        firestore = FirebaseFirestore.getInstance();
        id = Utills.getMyId(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the attached context only when the constructor did not supply one.
        if (mContext == null) {
            mContext = getContext();
            id = Utills.getMyId(mContext);
        }
        // getString needs the fragment attached, so the labels are cached here and later read by
        // getView and the purchase dialog.
        refresher = getString(R.string.refresher);
        refresherText = getString(R.string.refresher_text);
        minusOneText = getString(R.string._1_text);
        coins_string = getString(R.string.coins_);
        inInventoryString = getString(R.string.in_inventory);
        doUWantToBuy = getString(R.string.do_you_want_to_buy_power_up);
        power_up_string = getString(R.string.power_up);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        ProgressBar progressBar = view.findViewById(R.id.loadingDecks);
        GridView powerUps = view.findViewById(R.id.topic_decks);
        // Each map holds NAME (the inventory key and dialog label), TEXT (row caption), ICON (a
        // drawable id) and PRICE (an Integer coin amount that later code casts to int).
        ArrayList<HashMap<String, Object>> power_ups = new ArrayList<>();

        //ADD ALL THE DIFFERENT POWER UPS HERE
        HashMap<String, Object> powerUpEntry = new HashMap<>();
        // The refresher's NAME is the text of a string resource, while the other entry uses the
        // literal "-1", which the purchase handler tests to pick the user field.
        powerUpEntry.put("NAME", refresher);
        powerUpEntry.put("TEXT", refresherText);
        powerUpEntry.put("ICON", R.drawable.ic_replay_black_24dp);
        powerUpEntry.put("PRICE", 50);
        power_ups.add(powerUpEntry);
        HashMap<String, Object> power1Entry = new HashMap<>();
        power1Entry.put("NAME", "-1");
        power1Entry.put("TEXT", minusOneText);
        power1Entry.put("ICON", R.drawable.ic_exposure_neg_1_black_24dp);
        power1Entry.put("PRICE", 250);
        power_ups.add(power1Entry);

        // When the context is missing or the activity is finishing, no adapter is set and the grid
        // stays empty, but the progress bar below is still hidden.
        if (mContext != null && getActivity() != null && !getActivity().isFinishing()) {
            SimpleAdapter gridAdapter = new SimpleAdapter(mContext, power_ups, R.layout.player_answer, new String[]{"WORDS"}, new int[]{R.id.answer}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.power_up, null);
                    }
                    assert convertView != null;
                    TextView text = convertView.findViewById(R.id.answer);
                    ImageView icon = convertView.findViewById(R.id.icon);
                    text.setText(power_ups.get(position).get("TEXT").toString());
                    TextView price = convertView.findViewById(R.id.price);
                    price.setText(power_ups.get(position).get("PRICE").toString() + coins_string);
                    icon.setImageDrawable(getResources().getDrawable((int) power_ups.get(position).get("ICON")));
                    TextView inInventory = convertView.findViewById(R.id.inInventory);
                    // The owned count is read fresh on every draw, and a name with no stored count
                    // shows 0.
                    inInventory.setText(inInventoryString + mContext.getSharedPreferences("INVENTORY", Context.MODE_PRIVATE).getInt(power_ups.get(position).get("NAME").toString(), 0));
                    return convertView;
                }
            };
            powerUps.setAdapter(gridAdapter);
            powerUps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    String name = (String) power_ups.get(position).get("NAME");
                    // The balance is compared with the price before any dialog opens. With 100
                    // coins, the 50-coin refresher proceeds, while the 250-coin entry falls
                    // through to the toast.
                    if (Shop.icoins >= (int) power_ups.get(position).get("PRICE")) {
                        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                        b.setTitle(doUWantToBuy + " " + name + power_up_string + "?");
                        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The price is deducted before the server write so the balance
                                // changes at once. The failure branch below adds the same price
                                // back.
                                Shop.icoins -= (int) power_ups.get(position).get("PRICE");
                                // Sends the already reduced balance. The completion listener
                                // decides whether the item is actually granted.
                                Task f = Utills.updateUserField("coins", Shop.icoins, firestore, id);
                                f.addOnCompleteListener(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(@NonNull Task task) {
                                        if (!task.isSuccessful()) {
                                            Shop.icoins += (int) power_ups.get(position).get("PRICE");
                                            return;
                                        }
                                        // Reads the stored count and writes it plus one, so 2
                                        // owned becomes 3. That same 3 is sent to the user field
                                        // chosen below.
                                        int curInventory = mContext.getSharedPreferences("INVENTORY", Context.MODE_PRIVATE).getInt(name, 0);
                                        mContext.getSharedPreferences("INVENTORY", Context.MODE_PRIVATE).edit().putInt(name, curInventory + 1).apply();
                                        // Only the name "-1" updates power1. Every other name,
                                        // including the refresher's, updates powerRefresher.
                                        if(name.equals("-1")) {
                                            Utills.updateUserField("power1", curInventory + 1, firestore, id);
                                        } else {
                                            Utills.updateUserField("powerRefresher", curInventory + 1, firestore, id);
                                        }
                                        // A fresh adapter with the same row logic is set so every
                                        // row redraws with the incremented inventory count.
                                        SimpleAdapter gridAdapter = new SimpleAdapter(mContext, power_ups, R.layout.player_answer, new String[]{"WORDS"}, new int[]{R.id.answer}) {
                                            @Override
                                            public View getView(int i, View convertView, ViewGroup parent) {
                                                if (convertView == null) {
                                                    convertView = inflater.inflate(R.layout.power_up, null);
                                                }
                                                assert convertView != null;
                                                TextView text = convertView.findViewById(R.id.answer);
                                                ImageView icon = convertView.findViewById(R.id.icon);
                                                text.setText(power_ups.get(i).get("TEXT").toString());
                                                TextView price = convertView.findViewById(R.id.price);
                                                price.setText(power_ups.get(i).get("PRICE").toString() + coins_string);
                                                icon.setImageDrawable(getResources().getDrawable((int) power_ups.get(i).get("ICON")));
                                                TextView inInventory = convertView.findViewById(R.id.inInventory);
                                                inInventory.setText(inInventoryString + mContext.getSharedPreferences("INVENTORY", Context.MODE_PRIVATE).getInt(power_ups.get(i).get("NAME").toString(), 0));
                                                return convertView;
                                            }
                                        };
                                        powerUps.setAdapter(gridAdapter);
                                    }
                                });
                            }
                        });
                        // Choosing no only dismisses the dialog, and no coins are touched.
                        b.setNegativeButton(R.string.no, null);
                        b.show();
                    } else {
                        // With too few coins, no dialog appears and only a short toast is shown.
                        Toast.makeText(mContext, R.string.you_dont_have_enough, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // The entries are built locally without waiting on anything, so the loading indicator is
        // hidden as soon as the view is built.
        progressBar.setVisibility(View.INVISIBLE);
        return view;
    }


}
