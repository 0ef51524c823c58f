/*
 * Shows one collection in the home feed as a single banner card with an image and a name, and
 * opens the collection when the card is tapped. The outer object holds the Collection and answers
 * the adapter's calls. getViewType gives the row's type, onCreateViewHolder inflates the inner
 * ViewHolder, and onBindViewHolder fills it. Binding also asks CollectionManager to fetch the
 * collection's items if needed. trackPreview logs an analytics preview event for the row.
 */
package com.elletor.android.consumer.ui.holder.home;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.consumer.ui.adapter.HomeRecyclerAdapter;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.util.PicassoInstance;

public class BannerCollectionViewHolder extends HomeViewHolder {

    private final Collection collection;


    /**
     * The collection's id becomes the row id. getId is called before the field is set, so a null
     * collection throws here.
     */
    public BannerCollectionViewHolder(Collection collection, HomeRecyclerAdapter.Listener listener) {
        super(collection.getId(), listener);

        this.collection = collection;
    }

    @Override
    public int getViewType() {
        // The inner holder's constant is the row type, so the adapter can pair this row with the
        // layout created in onCreateViewHolder.
        return ViewHolder.VIEW_ID;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds only for holders built by this class's onCreateViewHolder. Any other
        // holder type throws ClassCastException.
        ViewHolder holder = (ViewHolder) viewHolder;

        CollectionManager.getInstance().fetchCollectionItemsIfNeeded(holder.itemView.getContext(), collection);

        holder.txtName.setText(collection.getName());

        // With no image, any pending load into the recycled ImageView is cancelled and it is
        // cleared.
        if(collection.hasImage()) {
            // The image is resized to at most banner_max_width on each side and centre-cropped.
            // onlyScaleDown keeps smaller images from being enlarged.
            PicassoInstance
                    .with(holder.itemView.getContext())
                    .load(collection.getMainImageUrl())
                    .placeholder(R.color.white)
                    .resizeDimen(R.dimen.banner_max_width, R.dimen.banner_max_width)
                    .onlyScaleDown()
                    .centerCrop()
                    .into(holder.imgView);
        } else {
            PicassoInstance.with(holder.itemView.getContext()).cancelRequest(holder.imgView);
            holder.imgView.setImageDrawable(null);
        }

        // The collection is put on the card as a tag, and the click handler reads it back from the
        // view. Each bind replaces both the tag and the listener.
        holder.cardView.setTag(collection);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A "View All" event with source "Static" is logged before the listener opens the
                // collection.
                MixpanelHelper.track(v.getContext(), "Discover: View All", MixpanelHelper.createDiscover(collection, "Static"));

                homeListener.onOpenCollection((Collection) v.getTag());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void trackPreview(final Context context, int adapterPosition) {
        if (collection != null) {
            MixpanelHelper.track(context, "Discover: Preview", MixpanelHelper.createDiscover(collection, adapterPosition));
        }
    }

    public Collection getCollection() {
        return collection;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * This id must differ from the view types of the other rows that share the adapter.
         */
        public static final int VIEW_ID = 7457;

        private final CardView cardView;
        private final ImageView imgView;
        private final TextView txtName;

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_banner_collection, parent, false));

            cardView = (CardView) itemView.findViewById(R.id.cardView);
            imgView = (ImageView) itemView.findViewById(R.id.imgView);
            txtName = (TextView) itemView.findViewById(R.id.txtName);

            // In landscape the card's width is fixed to banner_max_width in pixels. In portrait
            // the width from the layout file is kept.
            if (itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                cardView.getLayoutParams().width = itemView.getResources().getDimensionPixelSize(R.dimen.banner_max_width);
            }
        }
    }

}
