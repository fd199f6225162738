/*
 * Opens DeckDetailTheme for one unbought themed deck, passing its row values from triplet.third as
 * extras.
 */
package com.welvilia.activities.shop;

import android.content.Intent;
import android.view.View;

class TopicDeckClickListener implements View.OnClickListener {

    final TopicDeckAdapter adapter;
    final int position;

    TopicDeckClickListener(TopicDeckAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(adapter.fragment.mContext, DeckDetailTheme.class);
        // DECK is the 1-based row in the descending id order, not the deck's id; ID carries the
        // document id.
        intent.putExtra("DECK", position+1);
        intent.putExtra("ID",adapter.triplet.third.get(position).get("ID").toString());
        intent.putExtra("IMAGE_URL",(String) adapter.triplet.third.get(position).get("ICON"));
        intent.putExtra("DECK_NAME", adapter.triplet.third.get(position).get("NAME").toString());
        intent.putExtra("CARDS", adapter.triplet.third.get(position).get("CARDS").toString());
        intent.putExtra("PRICE", adapter.triplet.third.get(position).get("PRICE").toString());

        adapter.fragment.startActivity(intent);
    }
}
