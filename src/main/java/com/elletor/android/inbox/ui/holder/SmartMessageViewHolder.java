/*
 * Shows a suggestion row for a shopper. bind draws the shopper's avatar, formats the body text
 * with the shopper's name, and sets up a discount button. Tapping the button records an analytics
 * event and hands the store and name to the Listener.
 */
package com.elletor.android.inbox.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.ui.view.InitialsView;

public class SmartMessageViewHolder extends RecyclerView.ViewHolder {

    public interface Listener {
        void sendDiscount(PrivateStore store, String shopperName);
    }
    public static final int VIEW_TYPE = 44;

    private TextView body;
    private InitialsView avatar;
    private Button btnDiscount;

    public SmartMessageViewHolder(View itemView) {
        super(itemView);
        body = (TextView) itemView.findViewById(R.id.txtBody);
        avatar = (InitialsView) itemView.findViewById(R.id.avatar);
        btnDiscount = (Button)itemView.findViewById(R.id.btnDiscount);
    }

    /**
     * The store and name ride on the button as keyed tags, and the click reads them back from the
     * tapped view. The analytics event takes the store id from the captured privateStore instead.
     * Both come from the same bind, so they match.
     */
    public void bind(final PrivateStore privateStore, String shopperName, String shopperAvatar, final Listener listener) {
        avatar.setNameAndAbsoluteUrl(shopperName, shopperAvatar);

        body.setText(itemView.getContext().getString(R.string.talk_follow_loop_text, shopperName));

        btnDiscount.setText(R.string.talk_follow_loop_discount);
        btnDiscount.setTag(R.id.tag_store, privateStore);
        btnDiscount.setTag(R.id.tag_name, shopperName);

        btnDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.track(itemView.getContext(), "Inbox: Follower: Send Discount", MixpanelHelper.createJson("Store ID", privateStore.getId()));
                // The listener is called without a null check, so bind needs a non-null Listener
                // before the button can be tapped.
                listener.sendDiscount((PrivateStore) v.getTag(R.id.tag_store), (String) v.getTag(R.id.tag_name));
            }
        });
    }
}
