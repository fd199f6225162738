/*
 * Renders each power-up deck row from triplet.first, the same list DecksFragment passes to the
 * base class. Bought rows show an on/off switch set from PAUSED and bound to a
 * PowerUpSwitchListener for that position. Unbought rows show the price and coin and open
 * DeckDetail when tapped. Every call resets the switch, visibility and click handler because rows
 * are recycled.
 */
package com.welvilia.activities.shop;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.welvilia.R;
import com.welvilia.model.Triplet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class PowerUpAdapter extends SimpleAdapter {

    final DecksFragment fragment;
    /**
     * Shared with DecksFragment and the switch listeners, so a toggle's change to PAUSED is what
     * later getView calls show.
     */
    final Triplet<ArrayList<HashMap<String, Object>>, ArrayList<Integer>, ArrayList<HashMap<String, Object>>, ArrayList<String>> triplet;

    PowerUpAdapter(DecksFragment fragment, Context context, List list, int resource, String[] from, int[] to,
                   Triplet<ArrayList<HashMap<String, Object>>, ArrayList<Integer>, ArrayList<HashMap<String, Object>>, ArrayList<String>> triplet) {
        super(context,list,resource,from,to);
        this.fragment = fragment;
        this.triplet = triplet;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates deck_item regardless of the resource passed to the constructor.
            convertView = fragment.getLayoutInflater().inflate(R.layout.deck_item, null);
        }
        TextView answer = convertView.findViewById(R.id.answer);
        ImageView icon = convertView.findViewById(R.id.icon);
        answer.setText(triplet.first.get(position).get("NAME").toString());
        final ImageView coin = convertView.findViewById(R.id.coin);
        TextView price = convertView.findViewById(R.id.price);
        price.setText(triplet.first.get(position).get("PRICE").toString());
        // ICON is a drawable resource id set in DecksFragment.
        icon.setImageDrawable(fragment.getResources().getDrawable((Integer) triplet.first.get(position).get("ICON")));
        TextView cards = convertView.findViewById(R.id.cards);
        cards.setText(triplet.first.get(position).get("CARDS").toString());

        if((Boolean) triplet.first.get(position).get("BOUGHT")) {
            Switch onOff = convertView.findViewById(R.id.on_off);
            onOff.setVisibility(View.VISIBLE);
            // Cleared before setChecked so that restoring the saved state on a recycled row does
            // not fire the listener left from another position and write to Firestore.
            onOff.setOnCheckedChangeListener(null);
            if((Boolean)triplet.first.get(position).get("PAUSED")) {
                onOff.setChecked(false);
                onOff.setText(R.string.off);
            } else {
                onOff.setChecked(true);
                onOff.setText(R.string.on);
            }
            onOff.setOnCheckedChangeListener(new PowerUpSwitchListener(this, onOff, position));
            price.setVisibility(View.GONE);
            coin.setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.on_off).setVisibility(View.GONE);
            price.setVisibility(View.VISIBLE);
            coin.setVisibility(View.VISIBLE);
        }
        // Reset first so that a recycled row which is now bought keeps no detail click.
        convertView.setOnClickListener(null);
        if(!(Boolean)triplet.first.get(position).get("BOUGHT")) {
            convertView.setOnClickListener(view -> {
                Intent intent = new Intent(fragment.mContext, DeckDetail.class);
                // size - position turns the reversed row back into its deck number, so position 0
                // is the highest deck.
                intent.putExtra("DECK", triplet.first.size() - position);
                intent.putExtra("DECK_NAME", triplet.first.get(position).get("NAME").toString());
                intent.putExtra("CARDS", triplet.first.get(position).get("CARDS").toString());
                intent.putExtra("PRICE", triplet.first.get(position).get("PRICE").toString());

                fragment.startActivity(intent);
            });
        }
        return convertView;
    }


}
