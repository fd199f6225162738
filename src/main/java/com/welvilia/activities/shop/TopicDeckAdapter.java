/*
 * Renders each themed deck row from triplet.third, loading its picture URL with Glide. Bought rows
 * get an on/off switch set from PAUSED and bound to a TopicSwitchListener. Unbought rows show the
 * price and coin and get a TopicDeckClickListener that opens the detail screen. Every call resets
 * the switch, visibility and click handler because rows are recycled.
 */
package com.welvilia.activities.shop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welvilia.R;
import com.welvilia.model.Triplet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class TopicDeckAdapter extends SimpleAdapter {

    final DecksFragment fragment;
    final Triplet<ArrayList<HashMap<String, Object>>, ArrayList<Integer>, ArrayList<HashMap<String, Object>>, ArrayList<String>> triplet;

    TopicDeckAdapter(DecksFragment fragment, Context context, List list, int resource, String[] from, int[] to,
                     Triplet<ArrayList<HashMap<String, Object>>, ArrayList<Integer>, ArrayList<HashMap<String, Object>>, ArrayList<String>> triplet) {
        super(context,list,resource,from,to);
        this.fragment = fragment;
        this.triplet = triplet;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = fragment.getLayoutInflater().inflate(R.layout.deck_item_network, null);
        }
        TextView answer = convertView.findViewById(R.id.answer);
        ImageView icon = convertView.findViewById(R.id.icon);
        answer.setText(triplet.third.get(position).get("NAME").toString());
        final ImageView coin = convertView.findViewById(R.id.coin);
        TextView price = convertView.findViewById(R.id.price);
        price.setText(triplet.third.get(position).get("PRICE").toString());
        // Glide needs a context, so a detached fragment skips the load and the icon keeps whatever
        // the view last showed.
        if(fragment.getContext()!=null)
            Glide.with(fragment.getContext())
                    .load(triplet.third.get(position).get("ICON") + "")
                    .apply(RequestOptions.fitCenterTransform())
                    .into(icon);
        TextView cards = convertView.findViewById(R.id.cards);
        cards.setText(triplet.third.get(position).get("CARDS").toString());

        if((Boolean) triplet.third.get(position).get("BOUGHT")) {
            Switch onOff = convertView.findViewById(R.id.on_off);
            onOff.setVisibility(View.VISIBLE);
            // Cleared before setChecked so that restoring state on a recycled row does not fire
            // the previous row's listener and write to Firestore.
            onOff.setOnCheckedChangeListener(null);
            if((Boolean)triplet.third.get(position).get("PAUSED")){
                onOff.setChecked(false);
                onOff.setText(R.string.off);
            } else {
                onOff.setChecked(true);
                onOff.setText(R.string.on);
            }
            onOff.setOnCheckedChangeListener(new TopicSwitchListener(this, onOff, position));
            price.setVisibility(View.GONE);
            coin.setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.on_off).setVisibility(View.GONE);
            price.setVisibility(View.VISIBLE);
            coin.setVisibility(View.VISIBLE);
        }
        // Reset so that a recycled row which is now bought keeps no detail click.
        convertView.setOnClickListener(null);
        if(!(Boolean)triplet.third.get(position).get("BOUGHT")){
            convertView.setOnClickListener(new TopicDeckClickListener(this, position));
        }
        return convertView;
    }
}
