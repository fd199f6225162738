/*
 * Shows one themed shop deck, identified by a document id, and lets the player buy it with coins.
 * onCreate fills the header from intent extras, loads the deck image from a URL with Glide, and
 * keeps a live copy of the player's Firestore user document. It also reads the deck document to
 * show up to eight random sample cards plus a count of the rest. The buy button requires a loaded
 * user with enough coins and a confirmation; buyDeck then deducts the price, appends the deck name
 * to the themed deck list and writes the whole user document back before closing.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.app.App;
import com.welvilia.model.Deck;
import com.welvilia.model.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import javax.annotation.Nullable;

public class DeckDetailTheme extends AppCompatActivity {
    ImageView icon;
    Button buy_deck;
    TextView price, how_many_cards, deck_name;
    GridView cards;
    ArrayList<String> exampleCards;
    String deckId, myId;
    FirebaseFirestore firestore;
    FirebaseDatabase database;
    /**
     * Latest snapshot of the player's document; null until the listener's first event.
     */
    User user;
    int iprice;
    ListenerRegistration userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deck_detail_themed);
        myId = Utills.getMyId(this);
        TextView title = findViewById(R.id.title);
        findViewById(R.id.x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.setText(getIntent().getStringExtra("DECK_NAME"));
        buy_deck = findViewById(R.id.buy_deck);
        price = findViewById(R.id.price);
        how_many_cards = findViewById(R.id.cards_text);
        iprice = Integer.parseInt(getIntent().getStringExtra("PRICE"));
        price.setText(String.valueOf(iprice));
        how_many_cards.setText(getIntent().getStringExtra("CARDS"));
        // Document id of the deck inside the language's decks/list collection.
        deckId = getIntent().getStringExtra("ID");
        icon = findViewById(R.id.icon);
        Glide.with(this).load(getIntent().getStringExtra("IMAGE_URL")).apply(RequestOptions.fitCenterTransform()).into(icon);
        cards = findViewById(R.id.cards);
        database = FirebaseDatabase.getInstance();
        firestore = FirebaseFirestore.getInstance();
        // Listening keeps the coin balance current while the screen is open; any listener error
        // closes the screen.
        userListener = firestore.collection("users").document(myId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                if (e != null) finish();
                else user = queryDocumentSnapshots.toObject(User.class);
            }
        });
        database = FirebaseDatabase.getInstance();
        firestore.collection(App.getLanguage()).document("decks").collection("list").document(deckId).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Deck deck = task.getResult().toObject(Deck.class);
                exampleCards = new ArrayList<>();
                Random random = new Random();

                // The target is the smaller of 8 and the number of distinct cards, so the loop can
                // finish when a deck repeats cards or holds fewer than eight. For example, cards
                // [a, a, b] give a target of 2. Picks already taken are skipped.
                while (exampleCards.size() < Math.min(8, new HashSet<>(deck.cards).size())) {
                    int index = random.nextInt(deck.cards.size());
                    if (!exampleCards.contains(deck.cards.get(index)))
                        exampleCards.add(deck.cards.get(index));
                }
                // The last cell replaces the text 42 in the string resource with the number of
                // cards not shown: a CARDS extra of "30" with 8 samples gives 22.
                exampleCards.add(getString(R.string.and_43).replace("42", String.valueOf(Integer.valueOf(getIntent().getStringExtra("CARDS")) - exampleCards.size())));
                ArrayAdapter adapter = new ArrayAdapter<String>(DeckDetailTheme.this, R.layout.player_answer_big, R.id.answer, exampleCards);
                cards.setAdapter(adapter);
            }
        });
        buy_deck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String deckName = getIntent().getStringExtra("DECK_NAME");
                // A user not yet loaded gets the same not-enough-coins message as one who is short
                // of coins.
                if (user == null || user.coins < iprice) {
                    Toast.makeText(DeckDetailTheme.this, R.string.you_dont_have_enough, Toast.LENGTH_SHORT).show();
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(DeckDetailTheme.this);
                builder.setTitle(getString(R.string.do_you_want_to_buy) + " " + deckName + " " + getString(R.string.deck));
                builder.setPositiveButton(R.string.yes, (dialog, which) -> buyDeck(deckName));
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            }
        });
    }

    /**
     * Themed decks are recorded by their display name, taken from the DECK_NAME extra, not by id.
     */
    public void buyDeck(String deck_name) {
        user.coins -= iprice;
        if (user.decks_themed != null) {
            // With decks_themed "A", buying "B" stores "A,B"; a null list starts with the name
            // alone.
            user.decks_themed = user.decks_themed.concat(",").concat(deck_name);
        } else
            user.decks_themed = deck_name;
        // set replaces the stored document with the local copy, so the coin deduction and the list
        // change are written together.
        firestore.collection("users").document(myId).set(user).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The toast, the analytics event and finish all run on both success and failure.
                Toast.makeText(DeckDetailTheme.this, task.isSuccessful() ? R.string.deck_purchased : R.string.something_is_wrong, Toast.LENGTH_SHORT).show();
                Bundle bundle = new Bundle();
                bundle.putString("DeckName", getIntent().getStringExtra("DECK_NAME"));
                FirebaseAnalytics.getInstance(DeckDetailTheme.this).logEvent("BoughtDeck", bundle);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the user listener so no callbacks reach a destroyed activity.
        userListener.remove();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == android.R.id.home) {
            // The action bar home arrow closes the screen, like the x button.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
