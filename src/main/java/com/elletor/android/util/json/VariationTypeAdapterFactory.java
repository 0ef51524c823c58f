/*
 * Gson adapter factory for Variation that removes the title field from each non-null variation's
 * serialized JSON object; the read hook does nothing.
 */
package com.elletor.android.util.json;

import com.google.gson.JsonElement;
import com.elletor.android.model.Variation;

public class VariationTypeAdapterFactory extends CustomTypeAdapterFactory<Variation> {

    public VariationTypeAdapterFactory() {
        super(Variation.class);
    }

    @Override protected void beforeWrite(Variation value, JsonElement jsonElement) {
        if (value != null) {
            jsonElement.getAsJsonObject().remove("title");
        }
    }

    @Override protected void afterRead(JsonElement jsonElement) {

    }
}
