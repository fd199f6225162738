/*
 * Keeps a themed row's paused state in step with its switch, updating the row map, the paused-name
 * list in triplet.forth and the user's paused_decks_themed field. Names are saved from the list's
 * toString with only the brackets stripped. So [Art, Food] becomes "Art, Food", which
 * DecksFragment splits after collapsing ", " to ",".
 */
package com.welvilia.activities.shop;

import android.widget.CompoundButton;
import android.widget.Switch;

import com.welvilia.R;

class TopicSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final TopicDeckAdapter adapter;
    final Switch onOff;
    final int position;

    TopicSwitchListener(TopicDeckAdapter adapter, Switch onOff, int position) {
        this.adapter = adapter;
        this.onOff = onOff;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(isChecked){
            onOff.setText(R.string.on);
            // Turning on writes only when the row was paused; removal is by name and drops the
            // first matching entry.
            if((Boolean)adapter.triplet.third.get(position).get("PAUSED")){
                adapter.triplet.third.get(position).put("PAUSED", false);
                adapter.triplet.forth.remove(adapter.triplet.third.get(position).get("NAME").toString());
                adapter.fragment.firestore.collection("users")
                        .document(adapter.fragment.id).update("paused_decks_themed",
                        adapter.triplet.forth.toString().substring(1,adapter.triplet.forth.toString().length()-1));
            }

        } else {
            onOff.setText(R.string.off);
            adapter.triplet.third.get(position).put("PAUSED", true);
            // The contains check keeps each name in the list once, even if off fires again.
            if (!adapter.triplet.forth.contains(adapter.triplet.third.get(position).get("NAME").toString()))
                adapter.triplet.forth.add(adapter.triplet.third.get(position).get("NAME").toString());
            adapter.fragment.firestore.collection("users")
                    .document(adapter.fragment.id).update("paused_decks_themed",
                    adapter.triplet.forth.toString().substring(1,adapter.triplet.forth.toString().length()-1));
        }
    }
}
