/*
 * Feeds a RecyclerView with FeedCard items. Cards of type "new-products-followed-store" get a
 * FeedCardNewProductsViewHolder bound with the card and the click listener; every other card gets
 * a StoreEmptyViewHolder with nothing bound. getItemViewType and onCreateViewHolder share the
 * codes 7845 and 19485. addCard merges batches without repeating cards and clear swaps in an empty
 * list, and both redraw the whole list.
 */
package com.elletor.android.discover.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elletor.android.discover.model.FeedCard;
import com.elletor.android.discover.ui.holder.FeedCardNewProductsViewHolder;
import com.elletor.android.ui.adapter.store.StoreEmptyViewHolder;

import java.util.ArrayList;

public class NewForYouAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FeedCard> cards = new ArrayList<>();
    private OnFeedItemClickedListener listener;
    public NewForYouAdapter(OnFeedItemClickedListener listener){
        this.listener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any code other than 7845, including 19485, falls to the default branch.
        switch (viewType){
            case 7845:{
                FeedCardNewProductsViewHolder createdProducts = new FeedCardNewProductsViewHolder(parent);
                return createdProducts;
            }
            default:{
                return new StoreEmptyViewHolder(parent);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedCard card = cards.get(position);
        if (holder instanceof FeedCardNewProductsViewHolder){
            ((FeedCardNewProductsViewHolder) holder).bindViewHolder(card, listener);
        }
    }

    @Override
    public int getItemCount() {
        return (cards == null) ? 0 : cards.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedCard card = cards.get(position);
        // A card whose getType() returns null throws NullPointerException here.
        if (card.getType().equals("new-products-followed-store")){
            return 7845;
        }
        return 19485;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addCard(ArrayList<FeedCard> newCards, boolean addFirst) {
        if (cards == null) {
            cards = new ArrayList<FeedCard>();
        }

        for (FeedCard newCard : newCards) {
            // contains uses FeedCard's equals and scans the whole list once for each new card.
            if (!cards.contains(newCard)) {
                // With addFirst, each card goes to index 0 in turn, so a batch [A, B] ends up as
                // B, A ahead of the existing cards.
                if (addFirst) {
                    cards.add(0, newCard);
                } else {
                    cards.add(newCard);
                }
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Returns the live list, so changes made through it skip notifyDataSetChanged.
     */
    public ArrayList<FeedCard> getCards(){return cards;}

    public void clear(){
        cards = new ArrayList<>();
        this.notifyDataSetChanged();
    }

    public interface OnFeedItemClickedListener {
        public void onFeedItemClicked(Object object);
    }
}
