/*
 * Gson adapter factory for Product that removes price, original_price, sale_price and sale_active
 * from each non-null product's serialized JSON object, so written products carry no pricing; the
 * read hook does nothing.
 */
package com.elletor.android.util.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elletor.android.model.Product;

public class ProductTypeAdapterFactory extends CustomTypeAdapterFactory<Product> {

    public ProductTypeAdapterFactory() {
        super(Product.class);
    }

    @Override protected void beforeWrite(Product value, JsonElement src) {
        if (value != null) {
            JsonObject asJsonObject = src.getAsJsonObject();
            asJsonObject.remove("price");
            asJsonObject.remove("original_price");
            asJsonObject.remove("sale_price");
            asJsonObject.remove("sale_active");
        }
    }

    @Override protected void afterRead(JsonElement src) {

    }
}
