/*
 * Shows a discount as a title, a summary and an optional code line. There are two setup overloads,
 * one for the merchant model Discount and one for the inbox model Discount. Both format the title
 * and summary through DiscountsUtil and then pass them to the CharSequence setup. A null discount
 * of either type hides all three text views through clear.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.util.DiscountsUtil;

public class PromotionDiscountView extends FrameLayout
{
    private TextView txtTitle;
    private TextView txtSummary;
    private TextView txtCode;

    public PromotionDiscountView(Context context)
    {
        super(context);
        init();
    }

    public PromotionDiscountView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PromotionDiscountView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.view_promotion_discount, this, true);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtSummary = (TextView) findViewById(R.id.txtSummary);
        txtCode = (TextView) findViewById(R.id.txtCode);
    }

    /**
     * Merchant model overload: the amount, currency and money-off flag make the title, and the
     * currency, store-wide flag, minimum price and item titles make the summary.
     */
    public void setup(Discount discount)
    {
        if(discount != null) {
            CharSequence title = DiscountsUtil.getTitle(getContext(), discount.getAmount(), discount.getCurrency(), discount.isTypeMoneyOff());
            CharSequence summary = DiscountsUtil.getPromotionSummary(getContext(), discount.getCurrency(), discount.isStoreWide(), discount.getMinimumPrice(), discount.getItemTitles());
            setup(title, summary, discount.getCode());
        } else {
            clear();
        }
    }

    /**
     * Inbox model overload. It follows the same steps, using this model's getters, including
     * getItems for the summary.
     */
    public void setup(com.elletor.android.inbox.model.Discount discount)
    {
        if(discount != null) {
            CharSequence title = DiscountsUtil.getTitle(getContext(), discount.getAmount(), discount.getCurrency(), discount.isTypeMoneOff());
            CharSequence summary = DiscountsUtil.getPromotionSummary(getContext(), discount.getCurrency(), discount.isStorewide(), discount.getMinimumPrice(), discount.getItems());
            setup(title, summary, discount.getCode());
        } else {
            clear();
        }
    }

    /**
     * Title and summary are made visible again so that a view hidden by clear shows its content.
     * The code line is shown only when a code is given.
     */
    public void setup(CharSequence title, CharSequence summary, CharSequence code) {
        txtTitle.setVisibility(VISIBLE);
        txtSummary.setVisibility(VISIBLE);

        txtTitle.setText(title);
        txtSummary.setText(summary);

        if(code != null) {
            txtCode.setVisibility(VISIBLE);
            // The code is passed as the format argument of the inbox_promotion_discount_code
            // string.
            txtCode.setText(getContext().getString(R.string.inbox_promotion_discount_code, code));
        } else {
            txtCode.setVisibility(GONE);
        }
    }

    /**
     * Hides the views instead of emptying their text, and the next non-null setup makes them
     * visible again.
     */
    private void clear()
    {
        txtTitle.setVisibility(GONE);
        txtSummary.setVisibility(GONE);
        txtCode.setVisibility(GONE);
    }
}
