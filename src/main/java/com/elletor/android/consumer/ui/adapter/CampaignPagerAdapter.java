/*
 * Pager adapter with one page per campaign Collection. instantiateItem inflates each page with a
 * background image, name, optional callout and a click that is forwarded to Listener. The page
 * count is cached in campaignCount and refreshed only in notifyDataSetChanged, which
 * setCampaignCollections calls. Edits made to the list without that call are not seen by getCount.
 * Each page's key is its own inflated view, which is what isViewFromObject compares and
 * destroyItem removes.
 */
package com.elletor.android.consumer.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.util.PicassoInstance;

import java.util.ArrayList;

public class CampaignPagerAdapter extends PagerAdapter {

    private ArrayList<Collection> campaignCollections;
    private Listener listener;
    private int campaignCount;


    public CampaignPagerAdapter(Listener listener) {
        this.listener = listener;
        // campaignCollections is still null here, so the count starts at 0 until
        // setCampaignCollections supplies a list.
        campaignCount = getCampaignCount();
    }

    public int getCampaignCount() {
        return  campaignCollections == null ? 0: campaignCollections.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_campaign, container, false);
        ImageView imgBackground = (ImageView) view.findViewById(R.id.imgBackground);
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        TextView txtCallout = (TextView) view.findViewById(R.id.txtCallout);

        // position is bounded by getCount, which is the list size cached at the last
        // notifyDataSetChanged.
        final Collection collection = campaignCollections.get(position);

        // A null entry still returns the inflated view as the page key, but it is never added to
        // the container.
        if(collection != null) {
            if (collection.hasImage()) {
                PicassoInstance.with(container.getContext()).load(collection.getMainImageUrl()).into(imgBackground);
            }

            txtName.setText(collection.getName());

            // Visibility is only switched on here; with an empty or null callout the view keeps
            // its inflated visibility.
            if (!TextUtils.isEmpty(collection.getCallout())) {
                txtCallout.setVisibility(View.VISIBLE);
                txtCallout.setText(collection.getCallout());
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClicked(collection);
                }
            });

            container.addView(view);
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes the cached count before super so the pager reads the new getCount during the
        // update.
        campaignCount = getCampaignCount();
        super.notifyDataSetChanged();
    }

    public Collection getCollection(int position){
        return campaignCollections.get(position);
    }

    public void setCampaignCollections(ArrayList<Collection> campaignCollections) {
        this.campaignCollections = campaignCollections;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return campaignCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    public interface Listener {
        public void onItemClicked(Collection collection);
    }
}
