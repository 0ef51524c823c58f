/*
 * Refreshes product attribute data for the current supported locale, skipping the request when the
 * last successful fetch is less than a day old. onHandleIntent reads a per-locale timestamp from
 * Snappy and returns early if it is recent; otherwise it requests the attributes, and on success
 * stores a new timestamp, saves the data through ProductAttributeTypesManager and posts a
 * ProductAttributeTypesEvent, while a failure posts the event carrying the error. update is the
 * entry point that starts the service.
 */
package com.elletor.android.discover;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.elletor.android.api.BusProvider;
import com.elletor.android.api.DiscoverApiHelper;
import com.elletor.android.discover.model.ProductAttributeData;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.Snappy;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProductAttributeTypesIntentService extends IntentService {

    /**
     * Suffixed with the locale string, so each locale keeps its own refresh time.
     */
    private static final String LAST_UPDATE_KEY = "PRODUCT_ATTRIBUTE_UPDATE:";

    public ProductAttributeTypesIntentService() {
        super("ProductAttributeTypesIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String locale = LocaleManager.getSupportedLocale().toString();

        try {
            String lastUpdateStr = Snappy.get().retrieveObject(LAST_UPDATE_KEY + locale, String.class);
            long now = System.currentTimeMillis();
            // A timestamp that is null or not a number makes Long.parseLong throw
            // NumberFormatException, which is caught below so the fetch goes ahead.
            long timeFromLastUpdate = now - Long.parseLong(lastUpdateStr);

            // Example: a fetch 20 hours ago is within DAY_IN_MILLIS (86,400,000 ms) and is
            // skipped; one 25 hours ago is fetched again.
            if (timeFromLastUpdate <= DateUtils.DAY_IN_MILLIS) {
                return;
            }
        } catch (NumberFormatException e) {
            // no valid last update stored, fetch the attributes
        }

        DiscoverApiHelper.getProductAttributes(locale, new Callback<ProductAttributeData>() {
            @Override
            public void success(ProductAttributeData productAttributeData, Response response) {
                // The timestamp is written only on success, so after a failed request the next run
                // tries again.
                Snappy.get().saveObject(LAST_UPDATE_KEY + locale, String.valueOf(System.currentTimeMillis()));
                ProductAttributeTypesManager.get().save(productAttributeData);
                BusProvider.getInstance().post(new ProductAttributeTypesEvent(productAttributeData));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new ProductAttributeTypesEvent(error));
            }
        });
    }

    public static void update(Context context) {
        context.startService(new Intent(context, ProductAttributeTypesIntentService.class));
    }

    /**
     * isSuccess is true only for an event built from non-null data; an error event, or one built
     * with null data, reports false.
     */
    public class ProductAttributeTypesEvent {
        private RetrofitError error;
        private ProductAttributeData productAttributeData;

        public ProductAttributeTypesEvent(ProductAttributeData productAttributeData) {
            this.productAttributeData = productAttributeData;
        }

        public ProductAttributeTypesEvent(RetrofitError error) {
            this.error = error;
        }

        public boolean isSuccess() {
            return error == null && productAttributeData != null;
        }
    }
}
