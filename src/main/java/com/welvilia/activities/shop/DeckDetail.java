/*
 * Shows one numbered shop deck and lets the player buy it with coins. onCreate fills the header
 * from intent extras and keeps a live copy of the player's Firestore user document in user. It
 * also reads a language-specific answers list and shows eight random sample cards from this deck's
 * slice of it. The buy button checks coins against the price and asks for confirmation; buyDeck
 * then deducts the price, appends the deck number to the user's deck list and writes the whole
 * user document back.
 */
package com.welvilia.activities.shop;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.app.App;
import com.welvilia.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

public class DeckDetail extends AppCompatActivity {
    ImageView icon;
    Button buyDeck;
    TextView price, howManyCards;
    GridView cards;
    ArrayList<String> example_cards;
    FirebaseFirestore firestore;
    /**
     * Latest copy of the player's document from the snapshot listener; it stays null until the
     * first event arrives.
     */
    User user;
    /**
     * iprice is parsed from the PRICE extra, which arrives as text; deckNumber comes from the DECK
     * extra and is 0 when absent.
     */
    int iprice, deckNumber;
    private String myId;
    ListenerRegistration userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deck_detail);
        TextView title = findViewById(R.id.title);
        findViewById(R.id.x).setOnClickListener(v -> finish());
        title.setText(getIntent().getStringExtra("DECK_NAME"));

        deckNumber = getIntent().getIntExtra("DECK", 0);
        buyDeck = findViewById(R.id.buy_deck);
        price = findViewById(R.id.price);
        howManyCards = findViewById(R.id.cards_text);
        iprice = Integer.parseInt(getIntent().getStringExtra("PRICE"));
        price.setText(String.valueOf(iprice));
        howManyCards.setText(getIntent().getStringExtra("CARDS"));
        icon = findViewById(R.id.icon);
        // Deck numbers start at 1, so deckNumber 3 picks the third drawable, deck3.
        icon.setImageResource(new int[]{R.drawable.deck1, R.drawable.deck2, R.drawable.deck3, R.drawable.deck4, R.drawable.deck5, R.drawable.deck6}[deckNumber - 1]);
        cards = findViewById(R.id.cards);
        firestore = FirebaseFirestore.getInstance();
        myId = Utills.getMyId(this);
        // A listener is used rather than a single read, so coin changes made elsewhere are seen
        // before a purchase; any listener error closes the screen.
        userListener = firestore.collection("users").document(myId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                if (e != null) finish();
                else user = queryDocumentSnapshots.toObject(User.class);
            }
        });
        firestore.collection(App.getLanguage()).document("answers").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (!task.isSuccessful() || task.getResult() == null)
                    return;
                List<String> answers = (List<String>) task.getResult().get("answers");
                example_cards = new ArrayList<>();
                Random random = new Random();

                // Each deck owns a block of 50 entries in the answers list, and index lies in
                // deckNumber*50+1 to deckNumber*50+49, e.g. 101 to 149 for deck 2. Texts already
                // picked are skipped, so the loop ends only after eight distinct ones.
                while (example_cards.size() < 8) {
                    int index = random.nextInt(49) + 1 + deckNumber * 50;
                    if (!example_cards.contains(answers.get(index)))
                        example_cards.add(answers.get(index));
                }
                // A ninth cell holding a fixed string follows the eight samples.
                example_cards.add(getString(R.string.and_43));
                ArrayAdapter adapter = new ArrayAdapter<String>(DeckDetail.this, R.layout.player_answer_big, R.id.answer, example_cards);
                cards.setAdapter(adapter);
            }
        });
        buyDeck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String deckName = getIntent().getStringExtra("DECK_NAME");
                // Taps before the listener has delivered the user are ignored.
                if (user == null) return;
                if (user.coins < iprice) {
                    Toast.makeText(DeckDetail.this, R.string.you_dont_have_enough, Toast.LENGTH_SHORT).show();
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(DeckDetail.this);
                builder.setTitle(getString(R.string.do_you_want_to_buy) + " " + deckName + " " + getString(R.string.deck));
                builder.setPositiveButton(R.string.yes, (dialog, which) -> buyDeck());
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        });
    }

    /**
     * Reached from the dialog's Yes button, after the click handler checked that user is set and
     * holds at least iprice coins.
     */
    public void buyDeck() {
        Bundle bundle = new Bundle();
        bundle.putString("DeckName", getIntent().getStringExtra("DECK_NAME"));
        FirebaseAnalytics.getInstance(DeckDetail.this).logEvent("BoughtDeck", bundle);
        // The deduction and the deck list change are made on the local copy, which then replaces
        // the stored document through set.
        user.coins -= iprice;
        String decksBought = user.decks;
        // Decks are kept as a comma-separated string: "1,4" becomes "1,4,2" when buying deck 2,
        // while a null or blank value becomes just "2".
        if (decksBought != null && decksBought.trim().length() > 0)
            decksBought += "," + String.valueOf(deckNumber);
        else
            decksBought = String.valueOf(deckNumber);
        user.decks = decksBought;
        firestore.collection("users").document(myId).set(user).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The screen closes whether or not the write succeeded; the toast tells which.
                Toast.makeText(DeckDetail.this, task.isSuccessful() ? R.string.deck_purchased : R.string.something_is_wrong, Toast.LENGTH_SHORT).show();
                Bundle bundle = new Bundle();
                FirebaseAnalytics.getInstance(DeckDetail.this).logEvent("PURCHASED_DECK" + getIntent().getStringExtra("DECK_NAME"), bundle);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops snapshot callbacks to this activity once it is destroyed.
        userListener.remove();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
