/*
 * Holds the price-range row: a RangeBar whose ticks are positions in a price array, two labels
 * showing the prices under the left and right thumbs, and an apply button that the dialog wires
 * up. The constructor only styles the bar. setup must then be called with a non-empty price array;
 * it sets the tick count, the starting labels, the thumb positions and a listener that keeps the
 * labels in step as the thumbs move.
 */
package com.elletor.android.discover.dialog.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.elletor.android.R;
import com.elletor.android.discover.FilterHelper;

public class FilterPriceViewHolder extends RecyclerView.ViewHolder {

    public TextView leftLabel;
    public TextView rightLabel;
    public ImageButton btnApply;
    public RangeBar rangeBar;

    public FilterPriceViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_price, parent, false));
        this.leftLabel = (TextView) itemView.findViewById(R.id.leftLabel);
        this.rightLabel = (TextView) itemView.findViewById(R.id.rightLabel);
        this.btnApply = (ImageButton) itemView.findViewById(R.id.btnApply);
        this.rangeBar = (RangeBar) itemView.findViewById(R.id.rangeBar);
        // Zero tick height keeps tick marks from being drawn; sizes and colours of the bar, line
        // and thumbs come from resources.
        rangeBar.setTickHeight(0.0f);
        rangeBar.setBarWeight(parent.getResources().getDimensionPixelSize(R.dimen.filter_price_line_weight));
        rangeBar.setConnectingLineWeight(parent.getResources().getDimension(R.dimen.filter_price_blue_line_weight));
        rangeBar.setThumbRadius(parent.getResources().getDimension(R.dimen.filter_thumb_radius));
        rangeBar.setThumbColorNormal(parent.getResources().getColor(R.color.btn_blue));
        rangeBar.setThumbColorPressed(parent.getResources().getColor(R.color.dark_blue));
        rangeBar.setConnectingLineColor(parent.getResources().getColor(R.color.btn_blue));
    }

    /**
     * prices needs at least one entry, since the first and last prices are read at once; the
     * dialog only builds this row when that holds.
     */
    public void setup(long[] prices, int minPriceIndex, int maxPriceIndex) {
        this.leftLabel.setText(getPriceDisplay(itemView.getContext(), prices[0]));
        this.rightLabel.setText(getPriceDisplay(itemView.getContext(), prices[prices.length - 1]));
        // One tick per price, so a thumb index is directly an index into prices.
        rangeBar.setTickCount(prices.length);
        // The listener reads prices and this holder back from the bar's tags instead of fields, so
        // it needs only the bar it is handed.
        rangeBar.setTag(R.id.tag_view_holder, this);
        rangeBar.setTag(R.id.tag_prices, prices);
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
                long[] prices = (long[]) rangeBar.getTag(R.id.tag_prices);
                if (prices != null) {
                    FilterPriceViewHolder viewHolder = (FilterPriceViewHolder) rangeBar.getTag(R.id.tag_view_holder);
                    if (viewHolder != null) {
                        // An out-of-range index leaves its label as it was.
                        if (leftThumbIndex >= 0 && leftThumbIndex < prices.length) {
                            String priceLeft = getPriceDisplay(rangeBar.getContext(), prices[leftThumbIndex]);
                            viewHolder.leftLabel.setText(priceLeft);
                        }
                        if (rightThumbIndex >= 0 && rightThumbIndex < prices.length) {
                            // Within the top 10% of ticks the label shows the highest price with " +"
                            if (rightThumbIndex > prices.length - (prices.length * .1)) {
                                // With 20 prices the cutoff is 20 - 2.0 = 18.0, so index 19 snaps
                                // to the last price while 18 still shows prices[18]; with 5 prices
                                // the cutoff is 4.5 and no index snaps. Only the label changes:
                                // the bar's own right index, which Apply reads, stays where it
                                // was.
                                rightThumbIndex = prices.length - 1;
                            }
                            String priceRight = getPriceDisplay(rangeBar.getContext(), prices[rightThumbIndex]);
                            // The last price is shown as open-ended with a trailing " +".
                            if (rightThumbIndex == prices.length - 1) {
                                priceRight += " +";
                            }
                            viewHolder.rightLabel.setText(priceRight);
                        }
                    }
                }
            }
        });
        // Thumbs start at the tick positions the dialog passes in.
        rangeBar.setThumbIndices(minPriceIndex, maxPriceIndex);
    }

    private String getPriceDisplay(Context context, long price) {
        // Every price is formatted with the fixed currency code "USD".
        return FilterHelper.getStepPrice(context, "USD", price);
    }
}
