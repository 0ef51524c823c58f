/*
 * Renders a product or selected variation price as styled text. setup asks the variation set
 * through setVariation, or else the product, for its original and sale price labels, then builds a
 * SpannableString from them. When a sale is active, stock display allows it and a sale label
 * exists, the original price is struck through and the sale price follows after a separator chosen
 * by the current split rule. Otherwise only the original price is shown. The fluent setters only
 * store options, so they must be called before setup for their values to take effect.
 */
package com.elletor.android.storefronts.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.IntDef;
import android.support.v4.graphics.ColorUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;

import com.crashlytics.android.Crashlytics;
import com.elletor.android.R;
import com.elletor.android.model.Product;
import com.elletor.android.model.Variation;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.StringUtils;

import io.fabric.sdk.android.Fabric;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PriceTextView extends ElletorTextView {
    /**
     * Limit on the length of the space-joined labels under Rule.MAX_CHAR_COUNT; only a total over
     * 25 characters moves the sale price to a new line.
     */
    private static final int MAX_CHAR_COUNT = 25;
    /**
     * Pixel limit for the measured width of the space-joined labels under Rule.MAX_WIDTH.
     */
    private static final int MAX_WIDTH = 300;
    private static final String SEPARATOR_SPACE = " ";
    private static final String SEPARATOR_NEW_LINE = "\n";

    /**
     * Static, so every instance shares this scratch rectangle for Paint.getTextBounds; it is
     * overwritten on each measurement and read right after.
     */
    private static final Rect bounds = new Rect();

    /**
     * Rule.DEFAULT matches none of the split checks, so the separator stays a space until
     * setSplitRule stores another rule.
     */
    private int ruleCurrent = Rule.DEFAULT;
    /**
     * -1 means no color was chosen; setup then dims the original price with the default grey only
     * while the sale layout is shown.
     */
    private int priceColor = -1;
    private int salePriceColor = -1;
    private boolean showOutOfStockIfApplicable = true;
    private boolean forceRoundPrice = false;
    /**
     * -1 means no RelativeSizeSpan is added to the original price.
     */
    private float priceRelativeTextSize = -1;
    private String originalPrice;
    private String salePrice;
    private String displayedCurrency;

    private Variation selectedVariation;

    public class Rule {
        public static final int DEFAULT = -1;
        public static final int MAX_CHAR_COUNT = 0;
        public static final int MAX_WIDTH = 1;
        public static final int SALE = 2;
    }

    public static final int DEFAULT_PRICE_COLOR = R.color.price_light_gray;
    public static final int DEFAULT_SALE_PRICE_COLOR = R.color.price_red;

    /**
     * Source-only annotation that lets lint check arguments to setSplitRule against the three
     * split rules; DEFAULT is not among them.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Rule.MAX_CHAR_COUNT, Rule.MAX_WIDTH, Rule.SALE})
    public @interface SplitRule {
    }

    public PriceTextView(Context context) {
        super(context);
        init();
    }

    public PriceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PriceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The sale color starts from a resource, so the sale color span is applied unless
        // setSalePriceColor later stores -1.
        salePriceColor = getResources().getColor(DEFAULT_SALE_PRICE_COLOR);
    }

    public void setup(final Product product) {
        if (product == null) return;
        // A selected variation takes priority over the product and is handed the product's
        // currency, which the product's own label methods are not given.
        if (this.selectedVariation != null) {
            originalPrice = selectedVariation.getOriginalPriceLabel(getContext(), product.getCurrency(), displayedCurrency, forceRoundPrice, showOutOfStockIfApplicable);
            salePrice = selectedVariation.getSalePriceLabel(getContext(), product.getCurrency(), displayedCurrency, forceRoundPrice, showOutOfStockIfApplicable);
        } else {
            originalPrice = product.getOriginalPriceLabel(getContext(), displayedCurrency, forceRoundPrice, showOutOfStockIfApplicable);
            salePrice = product.getSalePriceLabel(getContext(), displayedCurrency, forceRoundPrice, showOutOfStockIfApplicable);
        }

        // Without an original price nothing is rendered and the view keeps whatever text it had;
        // the event is logged to Crashlytics only when Fabric has been initialised.
        if (TextUtils.isEmpty(originalPrice)) {
            if (Fabric.isInitialized()) {
                Crashlytics.getInstance().core.log("Original Price is empty");
            }
            return;
        }

        // Span offsets assume the original price comes first and exactly one separator character
        // follows it. Example: original "$40" and sale "$30" give the strike span 0–3 and the sale
        // color span 3–7, which covers the separator plus "$30" in "$40 $30".
        int priceSpanStart = 0;
        int priceSpanEnd = originalPrice.length();
        int salePriceSpanStart = originalPrice.length();
        int salePriceSpanEnd = originalPrice.length() + salePrice.length() + 1; // (Split) space between original price and sale price
        SpannableString priceLabel;

        boolean showPrice = true;
        // With out-of-stock handling on, an unavailable product counts as not showing a price,
        // which keeps the plain original label instead of the sale layout.
        if (showOutOfStockIfApplicable && !product.isAvailable()) {
            showPrice = false;
        }
        final boolean isProductOnSale =
                (selectedVariation != null) ? selectedVariation.isSaleActive() : product.isSaleActive();

        if (isProductOnSale && showPrice && !TextUtils.isEmpty(salePrice)) {
            // Build complex SpannableString (strike-through price and sale price in sale price color).
            priceLabel = new SpannableString(getTotalPrice(getPriceSeparator()));
            priceLabel.setSpan(new StrikethroughSpan(), priceSpanStart, priceSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (salePriceColor != -1) {
                priceLabel.setSpan(new ForegroundColorSpan(salePriceColor), salePriceSpanStart, salePriceSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            priceLabel = new SpannableString(originalPrice);
        }

        // Set requested relative text size for price.
        if (priceRelativeTextSize != -1) {
            // The size span covers only the original price range, so in the sale layout the sale
            // price keeps the view's normal size.
            priceLabel.setSpan(new RelativeSizeSpan(priceRelativeTextSize),
                    priceSpanStart, priceSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Set default color for the original price if on sale.
        if (this.priceColor == -1 && isProductOnSale && showPrice) {
            // Only the original price range is dimmed, so the struck-through price turns grey
            // while the sale price keeps the sale color.
            priceLabel.setSpan(new ForegroundColorSpan(getResources().getColor(DEFAULT_PRICE_COLOR)),
                    priceSpanStart, priceSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Set requested color for price if requested.
        if (this.priceColor != -1) {
            // An explicit price color goes on the original price whether or not the sale layout is
            // shown, and is applied after the default grey.
            priceLabel.setSpan(new ForegroundColorSpan(this.priceColor),
                    priceSpanStart, priceSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(priceLabel);
    }

    /**
     * Only stored; it takes effect on the next setup call.
     */
    public PriceTextView setVariation(Variation selectedVariation) {
        this.selectedVariation = selectedVariation;
        return this;
    }

    /**
     * Returns a newline that puts the sale price under the original price. It does so always for
     * Rule.SALE, and for MAX_CHAR_COUNT or MAX_WIDTH only when the space-joined labels exceed the
     * limit; otherwise it returns a single space.
     */
    private String getPriceSeparator() {
        String priceSeparator = " ";
        if (ruleCurrent == Rule.MAX_CHAR_COUNT && exceedsMaxChars()) {
            priceSeparator = SEPARATOR_NEW_LINE;
        } else if (ruleCurrent == Rule.MAX_WIDTH && exceedsMaxWidth()) {
            priceSeparator = SEPARATOR_NEW_LINE;
        } else if (ruleCurrent == Rule.SALE) {
            priceSeparator = SEPARATOR_NEW_LINE;
        }
        return priceSeparator;
    }

    /**
     * Measures the space-joined labels with the view's current Paint, so the result depends on the
     * text size in effect when setup runs; an empty string yields 0.
     */
    private int getPriceTextWidth() {
        int width = 0;
        final String totalPrice = getTotalPrice(SEPARATOR_SPACE);
        if (!TextUtils.isEmpty(totalPrice)) {
            final Paint paint = getPaint();
            paint.getTextBounds(totalPrice, 0, totalPrice.length(), bounds);
            width = bounds.width();
        }
        return width;
    }

    private String getTotalPrice(final String priceSeparator) {
        // The character check, the width check and the displayed sale text all come from this
        // join, so the checks measure the shown string apart from the separator.
        return StringUtils.joinNonNull(priceSeparator, originalPrice, salePrice);
    }

    private boolean exceedsMaxChars() {
        return getTotalPrice(SEPARATOR_SPACE).length() > MAX_CHAR_COUNT;
    }

    private boolean exceedsMaxWidth() {
        return getPriceTextWidth() > MAX_WIDTH;
    }

    private int getAlphaColor(int color, float alphaPercent) {
        final int alpha = Color.alpha(color);
        // Scales the color's existing alpha rather than replacing it: alpha 255 with alphaPercent
        // 0.5 becomes round(127.5) = 128.
        return ColorUtils.setAlphaComponent(color, Math.round(alpha * alphaPercent));
    }

    public PriceTextView setSplitRule(@SplitRule int splitRule) {
        // Values outside the three rules fall through the switch and leave the current rule
        // unchanged.
        switch (splitRule) {
            case Rule.MAX_CHAR_COUNT:
            case Rule.MAX_WIDTH:
            case Rule.SALE:
                ruleCurrent = splitRule;
                break;
        }
        return this;
    }

    /**
     * Sets the flag passed to every label method to false, and unavailable products no longer
     * block the sale layout.
     */
    public PriceTextView setNeverShowOutOfStock() {
        showOutOfStockIfApplicable = false;
        return this;
    }

    public PriceTextView setDisplayedCurrency(final String displayedCurrency) {
        this.displayedCurrency = displayedCurrency;
        return this;
    }

    public PriceTextView setPriceRelativeTextSize(float relativeTextSize) {
        this.priceRelativeTextSize = relativeTextSize;
        return this;
    }

    public PriceTextView setPriceColor(int priceColor, float alphaPercent) {
        this.priceColor = getAlphaColor(priceColor, alphaPercent);
        return this;
    }

    public PriceTextView setSalePriceColor(int salePriceColor) {
        this.salePriceColor = salePriceColor;
        return this;
    }

    public PriceTextView setForceRoundPrice() {
        this.forceRoundPrice = true;
        return this;
    }
}
