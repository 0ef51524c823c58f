/*
 * Builds a list row that shows an emoji and a share button, and passes taps on that button to the
 * Listener given at construction. onCreateViewHolder inflates the row layout, and onBindViewHolder
 * fills a holder that it made, using the two child views cached in the inner ViewHolder.
 */
package com.elletor.android.merchant.ui.holder.home;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.util.EmojiUtil;

public class CongratsViewHolder extends MerchantViewHolder {
    private Listener listener;

    public CongratsViewHolder(Listener listener) {
        super("CongratsViewHolder");

        this.listener = listener;
    }

    @Override
    public int getViewType() {
        // A fixed view type; each of the holders in this package returns a different constant.
        return 8899;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CongratsViewHolder.ViewHolder vh = ((CongratsViewHolder.ViewHolder) holder);
        vh.emoji.setText(EmojiUtil.getEmoji("%F0%9F%8E%89"));
        vh.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is used without a null check, so it must be non-null whenever the
                // button can be tapped.
                listener.share();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_home_congrats_vh, parent, false));
    }

    public interface Listener {
        void share();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView emoji;
        Button btnShare;


        public ViewHolder(View itemView) {
            super(itemView);
            emoji = (TextView) itemView.findViewById(R.id.emoji);
            btnShare = (Button) itemView.findViewById(R.id.btnShare);
        }
    }
}
