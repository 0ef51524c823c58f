/*
 * Builds the inbox card for one order event: setup derives the header image, blend and placeholder
 * colors from the first top item's image, then picks a title and icon from the event type, and at
 * most one detail section (fulfillment, placement or refund) is shown inside the content
 * container. Detail views are created on first need, tagged, and added to content once. Later
 * setup calls find them again by tag and either refresh or hide them, so rebinding the card never
 * adds duplicate children. Every constructor runs init first, because setup relies on the inflated
 * children.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elletor.android.R;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.model.Colors;
import com.elletor.android.inbox.model.Image;
import com.elletor.android.inbox.model.Order;
import com.elletor.android.inbox.model.OrderItem;
import com.elletor.android.tracking.model.tracking.Tracking;

public class OrderCardView extends FrameLayout {

    /**
     * Tags identify the detail views added at runtime to content so findViewWithTag can locate
     * them on later setup calls; they must stay distinct from each other.
     */
    private static final String TAG_FULFILLMENT = "fulfillment";
    private static final String TAG_PLACEMENT = "placement";
    private static final String TAG_REFUND = "refund";

    private CardTitleView cardTitleView;
    private LinearLayout content;
    private CardView cardView;

    public OrderCardView(final Context context) {
        super(context);
        init();
    }

    public OrderCardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrderCardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflates with attachToRoot true, so the lookups below find children attached under this
        // card.
        LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_order, this, true);

        cardTitleView = (CardTitleView) findViewById(R.id.cardTitleView);
        content = (LinearLayout) findViewById(R.id.content);
        cardView = (CardView) findViewById(R.id.cardView);
    }

    /**
     * Returns true only when a detail section is shown. The order must be non-null, and for
     * "order:refund" its status must be non-null because equalsIgnoreCase is called on it. An
     * unknown event type, or "order:tracking" with a null tracking, takes the final branch: the
     * title is formatted from the order number, no icon is set and content is hidden.
     */
    public boolean setup(final Order order, final String eventType, final Tracking tracking) {

        Image image = null;
        // The first top item is read only when the order reports a first image URL, which assumes
        // the top item list is non-empty in that case.
        if (order.hasFirstImageUrl()) {
            final OrderItem orderItem = order.getTopItems().get(0);
            image = orderItem.getImage();
        }

        if (order.hasFirstImageUrl()) {
            cardTitleView.setImage(order.getFirstImageUrl(435));
        } else {
            // Clearing the header image keeps an image from an earlier setup call from staying on
            // screen.
            cardTitleView.clearImage();
        }

        // Without an image or palette, colors stays null: blend falls back to grey_medium, the
        // placeholder is 0, and null is passed to the InboxUtil helpers below.
        final boolean hasColors = image != null && image.hasColors();
        final Colors colors = hasColors ? image.getColors() : null;
        final int blendColor = hasColors ? colors.getBlendColor() : getResources().getColor(R.color.grey_medium);
        final int placeHolderColor = hasColors ? colors.getParsedDominantColor() : 0;
        cardTitleView.setColors(blendColor, placeHolderColor);

        final int defaultTextColor = InboxUtil.getCardDefaultTextColor(getContext(), colors);
        final int defaultBodyTextColor = InboxUtil.getCardDefaultBodyTextColor(getContext(),
                colors);
        final int defaultBackgroundColor = InboxUtil.getCardDefaultBackgroundColor(getContext(),
                colors);
        cardView.setCardBackgroundColor(defaultBackgroundColor);

        boolean hasFulfillment = false;
        boolean hasPlacement = false;
        boolean hasRefund = false;
        CharSequence title = "";
        // The literal goes first in each equals, so a null eventType reaches the final branch
        // instead of throwing.
        if ("order:tracking".equals(eventType) && tracking != null) {
            title = tracking.getStatusDisplayString(getContext());
            cardTitleView.setIcon(tracking.getStatusIconResource(getContext()));
        } else if ("order:fulfillment".equals(eventType)) {
            title = getResources().getString(R.string.inbox_order_type_fulfillment);
            // Even for a fulfillment event, the section counts only when a fulfillment exists and
            // reports data; otherwise content ends up hidden.
            hasFulfillment = order.getFulfillment() != null &&
                    order.getFulfillment().hasData();
            cardTitleView.setIcon(R.drawable.ic_shipped);
        } else if ("order:placement".equals(eventType)) {
            title = getResources().getString(R.string.inbox_order_type_placement);
            hasPlacement = true;
            cardTitleView.setIcon(R.drawable.ic_order_placed);
        } else if ("order:refund".equals(eventType)) {
            hasRefund = true;
            // The match ignores case, so "REFUNDED_PARTIALLY" also selects the partial refund
            // title. Any other status, including an empty one, gets the full refund title.
            if (order.getStatus().equalsIgnoreCase("refunded_partially"))
                title = getResources().getString(R.string.inbox_order_type_refund_partially);
            else
                title = getResources().getString(R.string.inbox_order_type_refund);
            cardTitleView.setIcon(R.drawable.ic_card_refunded);
        } else {
            title = getResources().getString(R.string.merchant_order_activity_title, order.getNumber());
        }
        cardTitleView.setTitle(title);

        // Example: a "order:tracking" event sets none of the three flags, so only the title and
        // icon are shown, content is hidden, and false is returned.
        final boolean hasEvent = hasFulfillment || hasPlacement || hasRefund;
        if (!hasEvent) {
            content.setVisibility(GONE);
        } else {
            content.setVisibility(VISIBLE);

            // All three helpers run so that sections not chosen this time get hidden. The refund
            // section only receives the headline text color.
            setupOrderFulfillment(order, defaultTextColor, defaultBodyTextColor, hasFulfillment);
            setupOrderPlacement(order, defaultTextColor, defaultBodyTextColor, hasPlacement);
            setupOrderRefund(order, defaultTextColor, hasRefund);
        }

        return hasEvent;
    }

    /**
     * Looks up the refund view by tag, creating and adding it once when a refund is shown, and
     * otherwise only hides an existing one.
     */
    private void setupOrderRefund(final Order order, final int defaultTextColor, final boolean hasRefund) {
        OrderRefundedView orderRefundedView = (OrderRefundedView) content.findViewWithTag(TAG_REFUND);

        if (hasRefund) {
            if (orderRefundedView == null) {
                orderRefundedView = new OrderRefundedView(getContext());
                orderRefundedView.setTag(TAG_REFUND);
                content.addView(orderRefundedView);
            }
            orderRefundedView.setup(order, defaultTextColor);
            orderRefundedView.setVisibility(VISIBLE);
        } else {
            if (orderRefundedView != null) {
                orderRefundedView.setVisibility(GONE);
            }
        }
    }

    /**
     * Same find-or-create-by-tag pattern as the refund section, passing both the headline and body
     * text colors on.
     */
    private void setupOrderFulfillment(final Order order, final int defaultTextColor,
                                       final int defaultBodyTextColor, final boolean hasFulfillment) {
        OrderFulfillmentView orderFulfillmentView = (OrderFulfillmentView) content.findViewWithTag(TAG_FULFILLMENT);

        if (hasFulfillment) {
            if (orderFulfillmentView == null) {
                orderFulfillmentView = new OrderFulfillmentView(getContext());
                orderFulfillmentView.setTag(TAG_FULFILLMENT);
                content.addView(orderFulfillmentView);
            }
            orderFulfillmentView.setup(order, defaultTextColor, defaultBodyTextColor);
            orderFulfillmentView.setVisibility(VISIBLE);
        } else {
            if (orderFulfillmentView != null) {
                orderFulfillmentView.setVisibility(GONE);
            }
        }
    }

    /**
     * Same find-or-create-by-tag pattern, used for the placement event.
     */
    private void setupOrderPlacement(final Order order, final int defaultTextColor,
                                     final int defaultBodyTextColor, final boolean hasPlacement) {
        OrderPlacementView orderPlacementView = (OrderPlacementView) content.findViewWithTag(TAG_PLACEMENT);

        if (hasPlacement) {
            if (orderPlacementView == null) {
                orderPlacementView = new OrderPlacementView(getContext());
                orderPlacementView.setTag(TAG_PLACEMENT);
                content.addView(orderPlacementView);
            }
            orderPlacementView.setup(order, defaultTextColor, defaultBodyTextColor);
            orderPlacementView.setVisibility(VISIBLE);
        } else {
            if (orderPlacementView != null) {
                orderPlacementView.setVisibility(GONE);
            }
        }
    }

}
