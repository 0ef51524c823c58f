/*
 * Renders one order-tracking card inside a RecyclerView: the constructor inflates a shared card
 * frame and then a subclass-chosen content layout into its container, and bind fills the frame
 * from an OrderTracking before handing off to the subclass. bind colours the card, sets title,
 * subtitle and icon from subclass hooks, and shows either a header image or a solid colour. It
 * then makes the content visible and calls bindContent with the derived main and secondary
 * colours. The package-private helpers let subclasses hide the content, grey out the title, or
 * show a TitleSummaryTextsView only when it has text.
 */
package com.elletor.android.tracking.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.inbox.ui.view.CardTitleView;
import com.elletor.android.model.Store;
import com.elletor.android.tracking.model.OrderTracking;
import com.elletor.android.tracking.ui.view.TitleSummaryTextsView;

public abstract class TrackingCardViewHolder extends RecyclerView.ViewHolder {
    private CardView cardView;
    private CardTitleView cardTitleView;
    private ViewGroup contentContainer;

    public TrackingCardViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.view_tracking_card, parent, false));

        cardView = (CardView) itemView.findViewById(R.id.cardView);
        cardTitleView = (CardTitleView) itemView.findViewById(R.id.cardTitleView);
        contentContainer = (ViewGroup) itemView.findViewById(R.id.contentContainer);

        // inflate content view
        int layoutRes = getContentLayoutResource();
        if (layoutRes != -1) {
            LayoutInflater.from(parent.getContext())
                    .inflate(layoutRes, contentContainer, true);
        }
    }

    public final void bind(OrderTracking orderTracking, Store store, boolean displayHeaderImage) {
        final Context context = itemView.getContext();

        int blendColor = orderTracking.getBlendColor(context);
        int placeHolderColor = orderTracking.getPlaceHolderColor();

        cardView.setCardBackgroundColor(orderTracking.getBackgroundColor(context));
        // title
        cardTitleView.setTitle(getCardTitle(context, orderTracking));
        cardTitleView.setSubtitle(getCardSubtitle(context, orderTracking));
        cardTitleView.setIcon(getCardIconResource(context, orderTracking));

        String imageUrl = orderTracking.getFirstImageUrl();
        // A header image is shown only when the caller asks for it and the URL is non-empty;
        // otherwise the image is cleared and replaced with a flat blend colour with no colour
        // filter, so a recycled holder never keeps the previous order's picture or filter.
        if (displayHeaderImage && !TextUtils.isEmpty(imageUrl)) {
            // image
            cardTitleView.setImage(imageUrl);
            cardTitleView.setColors(blendColor, placeHolderColor);
        } else {
            // solid color background
            cardTitleView.clearImage();
            cardTitleView.setImageBackgroundColor(blendColor);
            cardTitleView.clearImageColorFilter();
        }

        int mainColor = orderTracking.getRefinedColor(context);
        int secondaryColor = orderTracking.getDefaultBodyTextColor(context);

        // show content
        showContent();

        bindContent(context, orderTracking, store, mainColor, secondaryColor);
    }

    public abstract int getContentLayoutResource();

    public abstract CharSequence getCardTitle(Context context, OrderTracking orderTracking);

    public abstract CharSequence getCardSubtitle(Context context, OrderTracking orderTracking);

    public abstract int getCardIconResource(Context context, OrderTracking orderTracking);

    abstract void bindContent(Context context, OrderTracking orderTracking, Store store, int mainColor, int secondaryColor);

    void setDisabledColorState() {
        Context context = itemView.getContext();
        cardTitleView.setColors(Color.TRANSPARENT, context.getResources().getColor(R.color.grey_extra_extra_light));
        cardTitleView.setTextColor(
                context.getResources().getColor(R.color.grey_dark),
                context.getResources().getColor(R.color.grey_medium));
    }

    void hideContent() {
        contentContainer.setVisibility(View.GONE);
    }

    void showContent() {
        contentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty summary hides the view entirely; otherwise it is made visible, coloured, and
     * given the summary text.
     */
    void setupTitleSummaryView(TitleSummaryTextsView view,
                               CharSequence summary,
                               int mainColor,
                               int secondaryColor) {
        if (TextUtils.isEmpty(summary)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setColors(mainColor, secondaryColor);
            view.setSummary(summary);
        }
    }
}
