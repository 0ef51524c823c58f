/*
 * Holds app settings that Gson fills from JSON and turns them into values with fallbacks for when
 * a section is missing. The fee is formatted as a localized percent string, the minimum version
 * falls back to -1, and the insights page address falls back to a built-in default.
 */
package com.elletor.android.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.manager.LocaleManager;

import java.text.NumberFormat;
import java.util.ArrayList;

public class Config {

  private Trx trx;
  private Discover discovery;
  // Gson maps this field by its name
  private Version android_2;
  private WebViewUrls webview; // Additional URLs that can be pulled from config.

  /**
   * A fraction, not a percent: 0.1 formats as "10%".
   */
  private static final double DEFAULT_TRX_FEE_PERCENTAGE = 0.1;

  public int getMinVersion() {
    return android_2 != null ? android_2.minVersion : -1;
  }

  /**
   * The configured value is a percent, so it is divided by 100 before formatting. For example,
   * 12.5 becomes 0.125 and, with one fraction digit allowed, formats as "12.5%" in an English
   * locale, while 12.34 rounds to "12.3%".
   */
  public String getTransactionFeePercentage() {
    NumberFormat percentInstance = NumberFormat.getPercentInstance(LocaleManager.getSupportedLocale());
    percentInstance.setMaximumFractionDigits(1);
    if (trx == null) return percentInstance.format(DEFAULT_TRX_FEE_PERCENTAGE);
    else return percentInstance.format(trx.transactionFeePercentage * 1.0 / 100);
  }

  public static String getDefaultTransactionFeePercentage() {
    NumberFormat percentInstance = NumberFormat.getPercentInstance(LocaleManager.getSupportedLocale());
    percentInstance.setMaximumFractionDigits(1);
    return percentInstance.format(DEFAULT_TRX_FEE_PERCENTAGE);
  }

  public ArrayList<CollectionCategoryMapping> getCollectionCategoryMapping() {
    // Returns null when the config has no discovery section.
    return discovery == null ? null : discovery.collectionCategoryMapping;
  }

  public static final String INSIGHTS_WEBVIEW_DEFAULT_URL = "https://settings.example/app/m-settings-app/production/index-webview.html#/insights";

  public String getInsightsWebViewUrl() {
    // Falls back to the default when the webview section is absent or its insights entry is null
    // or empty.
    return webview == null || TextUtils.isEmpty(webview.insightsUrl) ?
        INSIGHTS_WEBVIEW_DEFAULT_URL :
        webview.insightsUrl;
  }

  private static class Discover {
    @SerializedName("collection_mapping") private ArrayList<CollectionCategoryMapping> collectionCategoryMapping;
  }

  private static class Version {
    @SerializedName("min_version") private int minVersion;
  }

  public static class CollectionCategoryMapping {

    @SerializedName("collection_id")private String collectionId;
    @SerializedName("category_id")private String categoryId;

    public String getCollectionId() {
      return collectionId;
    }

    public String getCategoryId() {
      return categoryId;
    }
  }

  private static class Trx {
    @SerializedName("transaction_fee_percentage") private double transactionFeePercentage;
  }

  private static class WebViewUrls {
    @SerializedName("insights_url") private String insightsUrl;
  }
}
