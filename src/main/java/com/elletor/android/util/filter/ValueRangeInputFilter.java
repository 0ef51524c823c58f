package com.elletor.android.util.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses any edit that would leave a whole number outside min..max; the replaced text is then
 * kept. Emptying the field is allowed.
 */
public class ValueRangeInputFilter implements InputFilter {
    private final int min;
    private final int max;

    public ValueRangeInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text as it would be after the edit. Every step must be in range: with min 10, a
        // first typed "1" is refused.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            // Returning the replaced text leaves the field unchanged; null accepts the edit.
            return value >= min && value <= max ? null : dest.subSequence(dstart, dend);
        } catch (NumberFormatException e) {
            // Too long for an int, so above max.
            return dest.subSequence(dstart, dend);
        }
    }
}
