/*
 * Backs a list of shipping methods for a cart, drawing each as a row with title, price,
 * description, free-above threshold, delivery time and a radio button. Selection is single:
 * tapping a row or its radio stores that method and redraws the list so only the matching row is
 * checked. Prices are formatted with the currency passed to the constructor.
 */
package com.elletor.android.consumer.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.model.CartShippingMethod;
import com.elletor.android.helper.PriceFormatHelper;

import java.util.ArrayList;

public class ShippingMethodAdapter extends BaseAdapter {

    private ArrayList<CartShippingMethod> shippingMethods;

    private String currency;
    /**
     * Compared by id when rows are drawn, so a method from another list instance still shows as
     * selected if the ids match.
     */
    private CartShippingMethod selectedMethod;

    public ShippingMethodAdapter(String currency) {
        this.currency = currency;
    }

    @Override
    public int getCount() {
        return shippingMethods == null ? 0 : shippingMethods.size();
    }

    public void setShippingMethods(ArrayList<CartShippingMethod> shippingMethods) {
        this.shippingMethods = shippingMethods;
        notifyDataSetChanged();
    }

    @Override
    public CartShippingMethod getItem(int position) {
        return shippingMethods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every optional field below sets its visibility explicitly
        // on each bind.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_row_cart_delivery, parent, false);
        }

        Context context = parent.getContext();
        final CartShippingMethod alternative = getItem(position);

        TextView txtLabel = (TextView) convertView.findViewById(R.id.txtLabel);
        txtLabel.setText(alternative.getTitle());

        TextView txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);

        // A cost of exactly 0 shows the free-shipping label instead of a formatted price.
        if (alternative.getCost() == 0) {
            txtPrice.setText(R.string.label_free_shipping);
        } else {
            txtPrice.setText(PriceFormatHelper.getPriceWithUsersCurrency(parent.getContext(), currency, alternative.getCost(), false));
        }

        TextView txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
        String description = alternative.getDescription();
        if (TextUtils.isEmpty(description)) {
            txtDescription.setVisibility(View.GONE);
        } else {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(description);
        }

        TextView txtFreeOver = (TextView) convertView.findViewById(R.id.txtFreeOver);
        // Hidden first so a recycled row that showed a threshold does not keep it.
        txtFreeOver.setVisibility(View.GONE);
        // Shown only when the method is free above a price and that price is positive.
        if (alternative.isFreeAtPrice() && alternative.getFreeAtPriceAsLong() > 0) {
            txtFreeOver.setVisibility(View.VISIBLE);

            txtFreeOver.setText(String.format(context.getString(R.string.label_free_shipping_from),
                    PriceFormatHelper.getPriceWithUsersCurrency(parent.getContext(), currency, alternative.getFreeAtCost(), false)));
        }

        // Delays
        TextView txtDelay = (TextView) convertView.findViewById(R.id.txtDelay);
        // Reset to visible because the last branch may have hidden it on a recycled row.
        txtDelay.setVisibility(View.VISIBLE);

        // Minimum 2 and maximum 5 show the range; minimum 3 and maximum 0 show the day-count
        // plural for 3; both 0 hides the line.
        if (alternative.getMinimumDeliveryDays() > 0 && alternative.getMaximumDeliveryDays() > 0) {
            txtDelay.setText(String.format(context.getString(R.string.label_delivery_time), alternative.getMinimumDeliveryDays(), alternative.getMaximumDeliveryDays()));
        } else if (alternative.getMinimumDeliveryDays() > 0) {
            txtDelay.setText(context.getResources().getQuantityString(R.plurals.label_days_count, alternative.getMinimumDeliveryDays(), alternative.getMinimumDeliveryDays()));
        } else if (alternative.getMaximumDeliveryDays() > 0) {
            txtDelay.setText(context.getResources().getQuantityString(R.plurals.label_days_count, alternative.getMaximumDeliveryDays(), alternative.getMaximumDeliveryDays()));
        } else {
            txtDelay.setVisibility(View.GONE);
        }

        RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radio);
        radioButton.setChecked(selectedMethod != null && selectedMethod.getId().equals(alternative.getId()));

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores the tapped method and redraws every row, which clears the radio on the
                // previously selected one.
                selectedMethod = alternative;

                notifyDataSetChanged();
            }
        };

        convertView.setOnClickListener(clickListener);
        radioButton.setOnClickListener(clickListener);

        return convertView;
    }

    /**
     * Does not refresh the list by itself; radio states follow on the next getView pass.
     */
    public void setSelectedMethod(CartShippingMethod method) {
        this.selectedMethod = method;
    }

    public CartShippingMethod getSelectedMethod() {
        return selectedMethod;
    }
}
