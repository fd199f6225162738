/*
 * Attaches friend-search, friend-picking, snack and banner components to a bare Activity and
 * drives them as a screen would. setUp swaps RxJava's computation scheduler for a TestScheduler,
 * so the search debounce fires only when a test advances the clock. tearDown destroys the host and
 * resets the plugins so the swap does not carry into other tests.
 */
package com.welvilia;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.mopub.mobileads.MoPubView;
import com.welvilia.activities.findfriends.FindFriendsAdapter;
import com.welvilia.activities.friendsfacebook.FriendPicturesAdapter;
import com.welvilia.activities.friendsfacebook.FriendsListAdapter;
import com.welvilia.customviews.SnackView;
import com.welvilia.helpers.MopubBannerListener;
import com.welvilia.model.Selectable;
import com.welvilia.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J87-J90: the components no screen hosts, attached to a plain Activity as a screen would. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private final TestScheduler clock = new TestScheduler();
    private ActivityController<Activity> controller;
    private Activity host;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Every computation-scheduler operator, including the search debounce, now runs on the
        // test clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        controller = Robolectric.buildActivity(Activity.class).setup();
        host = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        RxJavaPlugins.reset();
    }

    /**
     * The linear layout manager is what lets the rows exist as children once the main looper
     * idles.
     */
    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        RecyclerView view = new RecyclerView(host);
        view.setLayoutManager(new LinearLayoutManager(host));
        view.setAdapter(adapter);
        return view;
    }

    /**
     * Bertha is stored in the Firestore users collection. Row 1 holds the search field; a name
     * with no match toasts not-found once the debounce passes, and picking Bertha from the popup
     * makes her the second picked user, shown in row 1.
     */
    @Test
    public void findFriendsSearchesByNameAndPicksTheFriend() {
        Map<String, Object> bertha = new HashMap<>();
        bertha.put("uid", "u2");
        bertha.put("name", "Bertha");
        bertha.put("profile_picture", "Empty");
        TestSupport.await(FirebaseFirestore.getInstance().collection("users").document("u2").set(bertha));
        User me = new User();
        me.uid = "u1";
        me.name = "Ann";
        me.profile_picture = "Empty";
        FindFriendsAdapter adapter = new FindFriendsAdapter(host, me);
        RecyclerView rows = list(adapter);
        host.setContentView(rows);
        ShadowLooper.idleMainLooper();
        AutoCompleteTextView search = rows.getChildAt(1).findViewById(R.id.searchName);

        search.setText("Nobody");
        // Advancing by exactly DEBOUNCE_TIME releases the typed text to the search.
        clock.advanceTimeBy(FindFriendsAdapter.DEBOUNCE_TIME, TimeUnit.MILLISECONDS);
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.getString(R.string.please_check_friend_not_found), ShadowToast.getTextOfLatestToast());

        search.setText("Bertha");
        rows.getChildAt(1).findViewById(R.id.search).performClick();
        TestSupport.waitUntil(search::isPopupShowing);
        assertEquals(1, search.getAdapter().getCount());
        search.setListSelection(0);
        search.performCompletion();
        ShadowLooper.idleMainLooper();
        assertEquals(2, adapter.getUsersSize());
        assertEquals("u2", adapter.getPickedUsers().get(1).uid);
        assertEquals("Bertha", ((TextView) rows.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }

    /**
     * Six friends are offered, but only the first five clicks select, so the sixth checkbox stays
     * unchecked. The shared count view and the static checkedFriends list track the picks in click
     * order, and unclicking row 0 drops them to four.
     */
    @Test
    public void friendsListPicksUpToFive() {
        List<Selectable> friends = new ArrayList<>();
        for (int i = 0; i < 6; i++) friends.add(new Selectable("id" + i, "Friend " + i, false));
        TextView count = new TextView(host);
        FriendsListAdapter listAdapter = new FriendsListAdapter(host, friends, count);
        FriendPicturesAdapter pictures = new FriendPicturesAdapter(host, friends, count);
        RecyclerView rows = list(listAdapter);
        RecyclerView strip = list(pictures);
        LinearLayout screen = new LinearLayout(host);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(count);
        screen.addView(strip);
        screen.addView(rows);
        host.setContentView(screen);
        ShadowLooper.idleMainLooper();

        for (int i = 0; i < 6; i++) rows.getChildAt(i).performClick();
        assertEquals("5", count.getText().toString());
        assertTrue(friends.get(4).isSelected());
        assertFalse(friends.get(5).isSelected());
        assertFalse(((CheckBox) rows.getChildAt(5).findViewById(R.id.checkBox)).isChecked());
        assertEquals("id4", FriendPicturesAdapter.checkedFriends.get(4).get("ID"));

        // The picture strip shows the fifth slot only after it is rebound.
        pictures.notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.profile5).getVisibility());

        rows.getChildAt(0).performClick();
        assertEquals("4", count.getText().toString());
        assertEquals(4, FriendPicturesAdapter.checkedFriends.size());
        assertFalse(friends.get(0).isSelected());

        // Removing a pick in the picture strip leaves its row checked until the row is bound again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Removing a pick in the strip drops the count to 3; after a further row tap, the count
        // and the static list still agree even though that row's checkbox may be stale.
        strip.getChildAt(0).findViewById(R.id.img2).performClick();
        assertEquals("3", count.getText().toString());
        rows.getChildAt(2).performClick();
        assertEquals(String.valueOf(FriendPicturesAdapter.checkedFriends.size()), count.getText().toString());
    }

    /**
     * Each stream counts only its own button, so camera and gallery taps emit nothing on the x
     * stream.
     */
    @Test
    public void snackViewEmitsItsClicks() {
        SnackView snack = new SnackView(host);
        host.setContentView(snack);
        TestObserver<Object> x = snack.observeX().test();
        TestObserver<Object> camera = snack.observeCamera().test();
        TestObserver<Object> gallery = snack.observeGallery().test();
        snack.findViewById(R.id.camera).performClick();
        snack.findViewById(R.id.gallery).performClick();
        snack.findViewById(R.id.gallery).performClick();
        x.assertValueCount(0);
        camera.assertValueCount(1);
        gallery.assertValueCount(2);
        snack.findViewById(R.id.x).performClick();
        x.assertValueCount(1);
    }

    /**
     * Checks only that loading with the listener completes without throwing; destroy releases the
     * banner afterwards.
     */
    @Test
    public void emptyBannerListenerTakesALoad() {
        MoPubView banner = new MoPubView(host);
        host.setContentView(banner);
        banner.setBannerAdListener(new MopubBannerListener());
        banner.loadAd();
        ShadowLooper.idleMainLooper();
        banner.destroy();
    }
}
