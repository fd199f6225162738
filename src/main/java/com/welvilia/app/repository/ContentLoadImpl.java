/*
 * Serves numbered text cards and hands of answer strings from Firestore, under the collection for
 * the current language. getCard loads the cards once, then moves through them from a position
 * saved in preferences, skipping texts already shown. getAnswers reads the user's document to pick
 * decks, merges the fixed answer decks with the themed decks, and deals eight answers through
 * refreshCards. Until a later slow-path call rebuilds it, that hand is returned as it stands.
 * Loading fills shared fields (cards, decks, decksPaused, cardDecksLoaded, deckIcons) that the
 * synchronous methods read, so those methods need a load first.
 */
package com.welvilia.app.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.Utills;
import com.welvilia.app.App;
import com.welvilia.model.Card;
import com.welvilia.model.Deck;
import com.welvilia.model.User;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ContentLoadImpl {

    public static final String CARDS_DB = "cards";
    public static final String ANSWERS_DB = "answers";
    public static final String DECKS_DB = "decks";

    private final static String TAG = "ContentLoad";
    /**
     * Read only by getMoPubLocalExtras, for the stored gender, birthday and coordinates.
     */
    private final SharedPreferences targetSharedPreferences;
    private FirebaseFirestore firestore;
    private FirebaseDatabase database;
    private SharedPreferences lastCardPrefs;
    private Random random;
    /**
     * Stays null until loadCards succeeds; after that, index N-1 holds card N.
     */
    private List<Card> cards;
    /**
     * When true, cards whose suggested_cards is null are skipped, and suggestions are parsed from
     * each card.
     */
    private boolean needsSuggestedCards;
    /**
     * Pool of every answer from the answer decks followed by the themed decks; suggestion numbers
     * index into it 1-based. Only the two-argument getAnswers fills it.
     */
    private List<String> cardsAllForPickingSuggestedWords;
    /**
     * Decks that answers may be dealt from, rebuilt on each slow-path getAnswers call;
     * refreshCards treats the last entry specially.
     */
    private List<Deck> cardDecksLoaded;
    /**
     * Holds card texts, not ids, so two cards with equal text count as one.
     */
    private List<String> cardsShownAlready;
    private List<String> suggestedWords ;

    private String cardText;
    private String currentCardId;
    private List<String> decks;
    private List<String> decksPaused;
    private String myId;
    /**
     * Maps answer text to the name of its deck ("deckN" for answer decks, the picture for themed
     * decks); a later deck overwrites an earlier one for the same text.
     */
    private HashMap<String, String> deckIcons;
    /**
     * The dealt hand, which getAnswers returns directly while it is non-empty.
     */
    private List<String> cardsChoosen;

    public ContentLoadImpl(Context context, boolean needsSuggestedCards) {
        this.needsSuggestedCards = needsSuggestedCards;
        targetSharedPreferences = context.getSharedPreferences("TARGET", Context.MODE_PRIVATE);
        firestore = FirebaseFirestore.getInstance();
        database = FirebaseDatabase.getInstance();
        lastCardPrefs = context.getSharedPreferences("LAST_CARD", Context.MODE_PRIVATE);
        random = new Random();
        myId = Utills.getMyId(context);
        deckIcons = new HashMap<>();
        cardsShownAlready = new ArrayList<>();
        cardsChoosen = new ArrayList<>();
    }



    /**
     * Both branches share one path; the load branch first runs loadCards, so
     * findCardAndSetCardFields has a list to index.
     */
    public Observable<Pair<String, String[]>> getCard() {

        if (cards == null) {
            return loadCards().toObservable().map(loaded -> {
                Pair<Integer, String> numberAndText = findCardAndSetCardFields();
                int cardNumber = numberAndText.first;
                String cardText = numberAndText.second;
                String[] cardSuggestions = getSuggestedAnswers(cardNumber);
                return new Pair<>(cardText, cardSuggestions);
            });
        } else {
            Pair<Integer, String> numberAndText = findCardAndSetCardFields();
            int cardNumber = numberAndText.first;
            String cardText = numberAndText.second;
            String[] cardSuggestions = getSuggestedAnswers(cardNumber);
            return Observable.just(new Pair<>(cardText, cardSuggestions));
        }
    }

    /**
     * Replaces the cards field on each success, and failures reach the Single as errors.
     */
    public Single<List<Card>> loadCards() {

        return Single.create(emitter -> firestore.collection(App.getLanguage()).document(CARDS_DB)
                .collection("list").get().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        emitter.onError(task.getException());
                        return;
                    }
                    // Document ids come back in string order ("1", "10", "2"); card N must sit at N-1.
                    List<DocumentSnapshot> documents = new ArrayList<>(task.getResult().getDocuments());
                    Collections.sort(documents, (a, b) -> Integer.compare(Integer.parseInt(a.getId()), Integer.parseInt(b.getId())));
                    cards = new ArrayList<>();
                    for (DocumentSnapshot document : documents) cards.add(document.toObject(Card.class));
                    Log.v(TAG, "Cards count: " + cards.size());
                    emitter.onSuccess(cards);
                }));
    }

    /**
     * The stored list is comma-separated card numbers, so "3,17" gives ["3", "17"]. These are
     * later resolved by getAnswersThatFitForCardSuggestions.
     */
    public String[] getSuggestedAnswers(int cardNumber) {
        if (needsSuggestedCards) {
            return cards.get(cardNumber - 1).suggested_cards.split(",");
        } else return new String[0];
    }

    /**
     * Updates cardText and currentCardId as a side effect, so reportCurrentSentence targets the
     * card picked here.
     */
    public Pair<Integer, String> findCardAndSetCardFields() {

        int cardsCount = cards.size();

        int nextCard = getNeededCard();
        // With 120 cards and 120 saved, getNeededCard returns 121, which wraps back to card 1.
        if (nextCard > cardsCount) nextCard = 1;
        cardText = cards.get(nextCard - 1).text;
        currentCardId = String.valueOf(nextCard);

        // Advance past cards already shown and past cards without needed suggestions. Back at the
        // first card tried, every card has been shown, so they come round again.
        int firstTried = nextCard;
        boolean hasSuggestions = !needsSuggestedCards || cards.get(nextCard - 1).suggested_cards != null;
        while (cardsShownAlready.contains(cardText) || !hasSuggestions) {
            if (++nextCard > cardsCount) nextCard = 1;
            if (nextCard == firstTried) cardsShownAlready.clear();
            cardText = cards.get(nextCard - 1).text;
            currentCardId = String.valueOf(nextCard);
            hasSuggestions = !needsSuggestedCards || cards.get(nextCard - 1).suggested_cards != null;
        }

        // Saved before returning, so a new instance resumes after this card instead of at the
        // start.
        lastCardPrefs.edit().putInt("LAST_CARD", nextCard).apply();
        cardsShownAlready.add(cardText);
        return new Pair<>(nextCard, cardText);
    }

    /**
     * An empty preference gives 0, so the first call on a device asks for card 1.
     */
    public int getNeededCard() {
        return lastCardPrefs.getInt("LAST_CARD", 0) + 1;
    }


    /**
     * The fast path still recomputes suggestedWords from the current pool but hands back the
     * existing hand unchanged.
     */
    public Observable<List<String>> getAnswers(String[] cardSuggestionCardsNeeded, int cardsNeeded) {
        if (cardsChoosen.size() != 0) {
            return getAnswersThatFitForCardSuggestions(cardSuggestionCardsNeeded).map(answer -> cardsChoosen).toObservable();
        }else{

            cardDecksLoaded = new ArrayList<>();
            cardsAllForPickingSuggestedWords = new ArrayList<>();

            return getUserSnapshot().map(insertDataWhereNeeded())
                    .flatMap(allDecks -> Observable.zip(loadAnswers(), loadThemedDecks(), (answerDecks, themedDecks) -> {

                        // Answer decks go in first, so suggestion number 1 is the first answer of
                        // deck0 and themed answers follow on after all of them.
                        for (Deck deck : answerDecks) cardsAllForPickingSuggestedWords.addAll(deck.cards);
                        for (Deck deck : themedDecks) cardsAllForPickingSuggestedWords.addAll(deck.cards);


                        for (int index = 0; index < answerDecks.size(); index++) {
                            Deck deck = answerDecks.get(index);
                            // By precedence this reads index == 0 || ((allDecks || selected) &&
                            // !paused), so the first answer deck is dealt from even when paused or
                            // unselected.
                            if (index == 0 || (allDecks || decks.contains(deck.name)) && !decksPaused.contains(deck.name)) {
                                cardDecksLoaded.add(deck);
                            }
                        }

                        for (int index = 0; index < themedDecks.size(); index++) {
                            Deck deck = themedDecks.get(index);
                            if ((allDecks || decks.contains(deck.name)) && !decksPaused.contains(deck.name)) {
                                cardDecksLoaded.add(deck);
                            }
                        }

                        // After zip yields the decks, suggestedWords is built first and the hand
                        // is dealt after, so both reflect the same load.
                        return cardDecksLoaded;
                    })).flatMapSingle(cardDecks -> getAnswersThatFitForCardSuggestions(cardSuggestionCardsNeeded)).map(suggestedCards -> refreshCards(cardsNeeded))
                    .subscribeOn(Schedulers.io()).doOnError(throwable -> Log.e("ERROR", throwable.getLocalizedMessage()));

        }
    }

    /**
     * Unlike the overload, this leaves the suggestion pool untouched and the fast path returns the
     * hand as a just-emitted value.
     */
    public Observable<List<String>> getAnswers(int cardsNeeded) {
        if (cardsChoosen.size() != 0) {
            return Observable.just(cardsChoosen);
        }else{

            cardDecksLoaded = new ArrayList<>();

            return getUserSnapshot().map(insertDataWhereNeeded())
                    .flatMap(allDecks -> Observable.zip(loadAnswers(), loadThemedDecks(), (answerDecks, themedDecks) -> {

                        for (int index = 0; index < answerDecks.size(); index++) {
                            Deck deck = answerDecks.get(index);
                            if (index == 0 || (allDecks || decks.contains(deck.name)) && !decksPaused.contains(deck.name)) {
                                cardDecksLoaded.add(deck);
                            }
                        }

                        List<String> themedDecksSelected = new ArrayList<>();
                        for (int index = 0; index < themedDecks.size(); index++) {
                            Deck deck = themedDecks.get(index);
                            // Here allDecks alone admits a themed deck even when it is paused,
                            // whereas paused answer decks are still left out.
                            if (allDecks || (decks.contains(deck.name) && !decksPaused.contains(deck.name))) {
                                cardDecksLoaded.add(deck);
                                themedDecksSelected.add(deck.name);
                            }
                        }

                        return cardDecksLoaded;
                    })).map(cardDecks -> refreshCards(cardsNeeded))
                    .subscribeOn(Schedulers.io()).doOnError(throwable -> Log.e("ERROR", throwable.getLocalizedMessage()));
        }
    }


    /**
     * Resets decks and decksPaused on every call and fills them from the user document, so the
     * deck filters in getAnswers read the latest profile.
     */
    public Function<User, Boolean> insertDataWhereNeeded() {
        return user -> {

            boolean allDecks;
            decks = new ArrayList<>();
            decksPaused = new ArrayList<>();


            // A missing flag means only the decks listed by name are used.
            allDecks = user.allDecks != null ? user.allDecks : false;

            if (user.decks_themed != null) {
                addTo(decks, user.decks_themed.replaceAll(", ", ",").split(","));
            }
            if (user.paused_decks_themed != null) {
                addTo(decksPaused, user.paused_decks_themed.replaceAll(", ", ",").split(","));
            }


            // Standard deck lists lose every space, while themed lists only lose spaces after
            // commas, so themed names keep inner spaces; with no list the user gets "0", "1" and
            // "2".
            String[] decksFetchedArray = user.decks != null ? user.decks.replaceAll(" ", "").split(",") : new String[]{"0", "1", "2"};
            String[] decksPausedFetchedArray = user.paused_decks != null ? user.paused_decks.replaceAll(" ", "").split(",") : new String[0];
            addTo(decks, decksFetchedArray);
            addTo(decksPaused, decksPausedFetchedArray);

            return allDecks;
        };

    }

    /**
     * Emits one User per request and calls no onComplete, so the getAnswers chains run once per
     * fetch.
     */
    public Observable<User> getUserSnapshot() {
        return Observable.create(emitter -> firestore.collection("users").document(myId).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        emitter.onNext(task.getResult().toObject(User.class));
                    } else {
                        emitter.onError(task.getException());
                    }
                }));

    }


    /**
     * Splits the language's "answers" array into seven decks of 50, so the array must hold at
     * least 350 entries or subList throws inside the listener.
     */
    @NonNull
    public ObservableSource<List<Deck>> loadAnswers() {

        return observer -> firestore.collection(App.getLanguage()).document(ANSWERS_DB).get().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                observer.onError(task.getException());
                return;
            }
            List<String> answers = (List<String>) task.getResult().get("answers");

            List<Deck> decks = new ArrayList<>();
            for (int n = 0; n <= 6; n++) {
                String deckName = "deck" + n;
                // For n = 3 this takes entries 150 through 199 and names the deck "deck3".
                Deck deck = new Deck(answers.subList(n * 50, (n + 1) * 50), deckName, String.valueOf(n), 50);
                for (String card : deck.cards) {
                    deckIcons.put(card, deckName);
                }
                decks.add(deck);
            }
            observer.onNext(decks);

        });
    }


    /**
     * Runs synchronously on subscribe, and replaces suggestedWords each time.
     */
    public Single<List<String>> getAnswersThatFitForCardSuggestions(String[] cardSuggestionCardsNeeded) {
        return Single.create(emitter -> {
            suggestedWords = new ArrayList<>();
            for (String suggestedIndex : cardSuggestionCardsNeeded) {
                // The number must lie between 1 and the pool size: "0" and "351" against a
                // 350-answer pool are dropped, and "5" takes index 4. Text that is not a number
                // throws, and Single.create turns that into an error.
                if (Integer.valueOf(suggestedIndex)-1 >= 0 && cardsAllForPickingSuggestedWords.size() >= Integer.valueOf(suggestedIndex)) {
                    suggestedWords.add(cardsAllForPickingSuggestedWords.get(Integer.valueOf(suggestedIndex)-1));
                }
            }
            Log.v(TAG, "getAnswersThatFitForCardSuggestions" );
            emitter.onSuccess(suggestedWords);
        });
    }


    /**
     * Records each card's picture in deckIcons, then emits the decks in query order.
     */
    @NonNull
    public ObservableSource<List<Deck>> loadThemedDecks() {
        return observer -> firestore.collection(App.getLanguage()).document(DECKS_DB).collection("list") .get().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                observer.onError(task.getException());
                return;
            }
            List<Deck> themedDecks = task.getResult().toObjects(Deck.class);

            List<Deck> decks = new ArrayList<>();
            for (Deck deck : themedDecks) {
                String deckName = deck.picture;
                for (String card : deck.cards) {
                    deckIcons.put(card, deckName);
                }
                decks.add(deck);
            }
            observer.onNext(decks);

        });
    }

    /**
     * Drops empty names such as the middle one in "a,,b", which split keeps.
     */
    private void addTo(List<String> selectedDecks, String[] deckNames) {
        if (deckNames.length > 0) {
            for (String deck : deckNames) {
                if (!deck.equals("") && deck.length() > 0)
                    selectedDecks.add(deck);
            }
        }
    }


    /**
     * The swap runs after the timer on RxJava's default timer scheduler, and the same hand list is
     * emitted as is, not a copy.
     */
    public Single<List<String>> exchangeTheCardAfterHalfASecond(Integer position) {

        return Single.timer(500, TimeUnit.MILLISECONDS).map( timeDelayed -> {
            if (cardsChoosen.size() > 0 && cardsChoosen.get(position) != null) {
                // A deck is drawn at random, then cards from it until one is not already in the
                // hand, which keeps the hand free of duplicates.
                int deckNumber = random.nextInt(cardDecksLoaded.size());
                int cardNumber = random.nextInt(cardDecksLoaded.get(deckNumber).cards.size());
                while (cardsChoosen.contains(cardDecksLoaded.get(deckNumber).cards.get(cardNumber))) {
                    cardNumber = random.nextInt(cardDecksLoaded.get(deckNumber).cards.size());
                }
                cardsChoosen.set(position, cardDecksLoaded.get(deckNumber).cards.get(cardNumber));
            }
            return cardsChoosen;
        });
    }

    /**
     * Same swap as the delayed variant, done at once; position must be a valid index into the
     * hand.
     */
    public void exchangeTheCard(Integer position) {
        if (cardsChoosen.size() > 0 && cardsChoosen.get(position) != null) {
            int deckNumber = random.nextInt(cardDecksLoaded.size());
            int cardNumber = random.nextInt(cardDecksLoaded.get(deckNumber).cards.size());
            while (cardsChoosen.contains(cardDecksLoaded.get(deckNumber).cards.get(cardNumber))) {
                cardNumber = random.nextInt(cardDecksLoaded.get(deckNumber).cards.size());
            }
            cardsChoosen.set(position, cardDecksLoaded.get(deckNumber).cards.get(cardNumber));
        }
    }

    /**
     * Starts a new list each time, so lists handed out earlier keep their old contents.
     */
    public List<String> refreshCards(int cardsNeeded) {

        cardsChoosen = new ArrayList<>();


        int decksCount = cardDecksLoaded.size();
        // With several decks, cardsNeeded distinct cards come from the last loaded deck, and that
        // deck is then left out of the random fill. For example, with three decks and cardsNeeded
        // 2, two cards come from deck 2 and six from decks 0 and 1.
        if (decksCount > 1) {
            int deckNumber = decksCount - 1;
            for (int index = 0; index < cardsNeeded; index++) {
                int cardNumber = random.nextInt(cardDecksLoaded.get(deckNumber).cards.size());
                while (cardsChoosen.contains(cardDecksLoaded.get(deckNumber).cards.get(cardNumber))) {
                    cardNumber = random.nextInt(cardDecksLoaded.get(deckNumber).cards.size());
                    Log.v("CardAddingTag", "Adding card");
                }
                cardsChoosen.add(cardDecksLoaded.get(deckNumber).cards.get(cardNumber));
            }
            decksCount--;
        }
        // Fills the hand to exactly eight distinct answers; with a single deck loaded, all eight
        // come from it.
        while (cardsChoosen.size() != 8) {

            int deckNumber = random.nextInt(decksCount);
            int cardNumber = random.nextInt(cardDecksLoaded.get(deckNumber).cards.size());

            while (cardsChoosen.contains(cardDecksLoaded.get(deckNumber).cards.get(cardNumber))) {
                cardNumber = random.nextInt(cardDecksLoaded.get(deckNumber).cards.size());
                Log.v("CardAddingTag", "Adding card");
            }
            cardsChoosen.add(cardDecksLoaded.get(deckNumber).cards.get(cardNumber));
        }
        // Shuffling hides which cards came from the last deck.
        Collections.shuffle(cardsChoosen, random);

        return cardsChoosen;
    }

    /**
     * Does nothing until a card has been picked or requested by id.
     */
    public void reportCurrentSentence() {
        if (currentCardId == null) return;

        // Copied first, so picking another card before the read finishes still reports this one.
        String cardId = currentCardId;
        firestore.collection(App.getLanguage()).document(CARDS_DB).collection("list").document(cardId).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The store adds the report, so reports made at the same time all count
                firestore.collection(App.getLanguage()).document(CARDS_DB).collection("list").document(cardId).update("reports", FieldValue.increment(1));
            }
        });
    }

    /**
     * Null until getAnswersThatFitForCardSuggestions has run once.
     */
    public List<String> getSuggestedWords() {
        return suggestedWords;
    }

    public List<String> getDecks() {
        return decks;
    }

    public List<String> getCardsChoosen() {
        return cardsChoosen;
    }

    public HashMap<String, String> getDeckIcons() {
        return deckIcons;
    }

    /**
     * Marks a text as shown, so findCardAndSetCardFields skips any card with that text until the
     * cycle resets.
     */
    public void addToCardsShown(String card) {
        cardsShownAlready.add(card);
    }

    /**
     * Builds targeting extras from the stored preferences, and adds each one only when a value is
     * present.
     */
    public HashMap<String, Object> getMoPubLocalExtras() {
        HashMap<String, Object> moPubRequestOptions = new HashMap<>();

        // Anything other than "male", including a missing value, gives "f".
        if (targetSharedPreferences.getString("GENDER", " ").equals("male")) {
            moPubRequestOptions.put("gender", "m");
        } else moPubRequestOptions.put("gender", "f");

        if (targetSharedPreferences.getLong("BIRTHDAY", 0) != 0) {
            Long birthday = targetSharedPreferences.getLong("BIRTHDAY", 0);
            // Whole 365-day years since the birthday in milliseconds; 10,950 days elapsed gives
            // 30.
            int age = (int) ((Calendar.getInstance().getTimeInMillis() - birthday) / 1000 / 60 / 60 / 24 / 365);
            moPubRequestOptions.put("age", age);
        }

        // Zero latitude counts as unset; longitude falls back to 0 when missing.
        if (targetSharedPreferences.getFloat("LAT", 0) != 0) {
            Location location = new Location("dummy provider");
            location.setLatitude(targetSharedPreferences.getFloat("LAT", 0));
            location.setLongitude(targetSharedPreferences.getFloat("LONG", 0));
            moPubRequestOptions.put("location", location);
        }
        return moPubRequestOptions;

    }

    /**
     * Sets currentCardId before loading, so a report made at any time targets this id. The id is
     * parsed eagerly, so non-numeric text throws here, not in the stream.
     */
    public Single<Card> getCardWithId(String id) {
        int cardNumber = Integer.parseInt(id) - 1;
        currentCardId = id;
        if (cards == null) {
            return loadCards().map(loaded -> cards.get(cardNumber));
        } else return Single.just(cards.get(cardNumber));
    }

    /**
     * Needs cards already loaded; id "1" returns the first card.
     */
    public Card getCardWithIdNow(String id) {
        int cardNumber = Integer.parseInt(id) - 1;
        return cards.get(cardNumber);
    }
}
