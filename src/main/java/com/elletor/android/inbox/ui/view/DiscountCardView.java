/*
 * Card that shows a discount's summary and, when the discount has one, its code in a separate text
 * view. setup builds the summary through DiscountsUtil from the discount's amount, currency, type,
 * scope, minimum price and items. It then sets the code view's visibility and text.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.inbox.model.Discount;
import com.elletor.android.util.DiscountsUtil;

public class DiscountCardView extends FrameLayout implements View.OnClickListener {

  private TextView description;
  private TextView code;


  public DiscountCardView(Context context) {
    super(context);
    init();
  }


  public DiscountCardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }


  public DiscountCardView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }


  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_discount, DiscountCardView.this,
        true);

    description = (TextView) findViewById(R.id.txtDescription);
    code = (TextView) findViewById(R.id.txtCode);
  }


  @Override
  public void onClick(View v) {
  }


  public void setup(Discount discount) {
    boolean hasCode = discount.hasCode();
    // The summary is given an empty string when the discount has a code and null when it has none;
    // the code text itself goes only into its own view.
    String discountCode = hasCode ? "" : null;
    CharSequence summary = DiscountsUtil
        .getSummaryString(getContext(), discount.getAmount(), discount.getCurrency(),
            discount.isTypeMoneOff(), discount.isStorewide(), discount.getMinimumPrice(),
            discountCode, discount.getItems());
    if (hasCode) {
      code.setVisibility(View.VISIBLE);
      code.setText(discount.getCode());
    } else {
      // Visibility is set on every call, so calling setup again with a discount that has no code
      // hides a code shown earlier.
      code.setVisibility(View.GONE);
    }
    description.setText(summary);
  }
}
