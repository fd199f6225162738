/*
 * Keeps a power-up row's paused state in step with its switch, updating the row map, the
 * paused-number list in triplet.second and the user's paused_decks field. The deck number is the
 * row count minus the position, so with 5 rows position 0 is deck 5. The list is saved by
 * stripping the brackets and spaces from its toString. So [2, 5] becomes "2,5" and an empty list
 * becomes an empty string, the format DecksFragment parses.
 */
package com.welvilia.activities.shop;

import android.widget.CompoundButton;
import android.widget.Switch;

import com.welvilia.R;

class PowerUpSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final PowerUpAdapter adapter;
    final Switch onOff;
    final int position;

    PowerUpSwitchListener(PowerUpAdapter adapter, Switch onOff, int position) {
        this.adapter = adapter;
        this.onOff = onOff;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Turning on writes only when the row was paused, so a check that changes nothing stays
        // local.
        if(isChecked){
            onOff.setText(R.string.on);
            if((Boolean) adapter.triplet.first.get(position).get("PAUSED")){
                adapter.triplet.first.get(position).put("PAUSED", false);
                // Boxed so List.remove(Object) drops deck size-position rather than removing by
                // index.
                adapter.triplet.second.remove(new Integer(adapter.triplet.first.size()-position));
                adapter.fragment.firestore.collection("users").document(adapter.fragment.id)
                        .update("paused_decks",
                                adapter.triplet.second.toString().substring(1,adapter.triplet.second.toString().length()-1).replaceAll(" ",""));
            }
        } else {
            onOff.setText(R.string.off);
            adapter.triplet.first.get(position).put("PAUSED", true);
            // The contains check keeps each deck number in the list once, even if off fires again.
            if (!adapter.triplet.second.contains(new Integer(adapter.triplet.first.size() - position)))
                adapter.triplet.second.add(new Integer(adapter.triplet.first.size()-position));
            adapter.fragment.firestore.collection("users").document(adapter.fragment.id)
                    .update("paused_decks",
                            adapter.triplet.second.toString().substring(1,adapter.triplet.second.toString().length()-1).replaceAll(" ",""));
        }
    }
}
