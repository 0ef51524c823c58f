/*
 * Turns a StandardError's id and message into text to show for a failed cart update, using string
 * resources for known ids and falling back to the error's own message.
 */
package com.elletor.android.consumer.model;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;

import com.elletor.android.R;
import com.elletor.android.api.util.StandardError;
import com.elletor.android.helper.PriceFormatHelper;

public class CartError extends StandardError {
    public CartError(Parcel in) {
        super(in);
    }

    public CartError(String message) {
        super(message);
    }

    public String getUpdateErrorMessage(Context context) {
        String message;

        // With no id and no message, the generic error text is used; with no id but a message,
        // that message is returned unchanged.
        if (id == null && TextUtils.isEmpty(this.message)) {
            message = context.getString(R.string.error_something_went_wrong);
        } else if (id == null) {
            message = getMessage();
        } else if (id.equals("discount_not_applicable")) {
            message = context.getString(R.string.error_promo_code_not_applicable);
        } else if (id.equals("discount_minimum_price")) {
            // This id carries the amount and currency in its data, which PriceFormatHelper formats
            // before they are inserted into the resource string.
            String minimumPriceAmount = getData("minimum_price_amount");
            String minimumPriceCurrency = getData("minimum_price_currency");
            message = context.getString(R.string.error_promo_code_min_price,
                    PriceFormatHelper.getPriceWithUsersCurrency(context, minimumPriceCurrency, minimumPriceAmount, true));
        } else if (id.equals("invalid_promo_code")) {
            message = context.getString(R.string.error_invalid_promo_code);
        } else if (id.equals("insufficient_stock")) {
            message = context.getString(R.string.error_cart_not_enough_in_stock);
        } else {
            // Unknown ids fall back to the message from getMessage.
            message = getMessage();
        }

        return message;
    }
}
