/*
 * Gives the app its locale, countries, states, regions and currency data. Region and currency maps
 * are read from JSON assets in a folder chosen by locale through JsonLoader. Until a map is stored
 * it stays null, and most region lookups start a load and throw DataNotLoadedException.
 * CLDR_LOADED_EVENT and CURRENCIES_LOADED_EVENT are posted on the bus once data is stored.
 * Currency rates are fetched from CurrencyApiHelper when the singleton is created, and
 * loadedLocale lets reloadLocalizedData refetch the assets after the supported locale changes.
 */
package com.elletor.android.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.CurrencyApiHelper;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.model.CLDRRegion;
import com.elletor.android.model.Country;
import com.elletor.android.model.LocalizedCurrency;
import com.elletor.android.model.State;
import com.elletor.android.model.UserAddress;
import com.elletor.android.util.DataNotLoadedException;
import com.elletor.android.util.json.JsonLoader;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocaleManager {
    public static final String US = "US";
    public static final String COUNTRIES_LOADED_EVENT = "COUNTRIES_LOADED_EVENT";
    public static final String STATES_LOADED_EVENT = "STATES_LOADED_EVENT";
    public static final String CLDR_LOADED_EVENT = "CLDR_LOADED_EVENT";
    public static final String CURRENCIES_LOADED_EVENT = "CURRENCIES_LOADED_EVENT";
    public static final String REGION_LOADED_EVENT = "REGION_LOADED_EVENT";

    private static final String PREF_SHIPPING_COUNTRY_KEY = "PREF_SHIPPING_COUNTRY_KEY";
    // Language or locale code mapped to its localized assets folder
    private static final SimpleArrayMap<String, String> localizedAssetsMap = createLocalizedAssetsLookupMap();
    private static LocaleManager instance;
    /**
     * Replacement country codes used by getUserLocale and getSupportedLocale; a country of UK is
     * rewritten to GB.
     */
    private static final Map<String, String> knownErrors = createMap();
    /**
     * Languages for which getSupportedLocale keeps the device locale. Any other language falls
     * back to Locale.US unless the country replacement applies first.
     */
    private static final Set<String> supportedLanguages = createSupportedLanguages();
    private Map<String, CLDRRegion> cldrRegions;
    private Map<String, LocalizedCurrency> currencies;
    private Map<String, BigDecimal> currencyRates;
    /**
     * The supported locale at the time regions or currencies were last requested. needsToReload
     * compares the current supported locale against it.
     */
    private Locale loadedLocale;

    /**
     * Currency rates are requested as soon as the singleton is built, before any caller asks for
     * them.
     */
    private LocaleManager() {
        loadCurrencyRates();
    }

    public static LocaleManager getInstance() {
        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    private static Set<String> createSupportedLanguages() {
        Set<String> supportedLanguages = new HashSet<>();
        supportedLanguages.add("fr");
        supportedLanguages.add("en");
        supportedLanguages.add("de");
        supportedLanguages.add("sv");
        supportedLanguages.add("es");
        return supportedLanguages;
    }

    private static Map<String, String> createMap() {
        Map<String, String> result = new HashMap<>();
        result.put("UK", "GB");
        return result;
    }

    public static SimpleArrayMap<String, String> createLocalizedAssetsLookupMap() {
        SimpleArrayMap<String, String> result = new SimpleArrayMap<>();
        result.put("de", "de_DE/");
        result.put("es", "es_ES/");
        result.put("fr", "fr_FR/");
        result.put("sv", "sv_SE/");
        return result;
    }

    /**
     * A device locale of en_UK becomes en_GB. The language is never changed here, and unlike
     * getSupportedLocale an unsupported language is kept.
     */
    public static Locale getUserLocale() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            locale = Locale.US;
        } else if (knownErrors.containsKey(locale.getCountry())) {
            locale = new Locale(locale.getLanguage(), knownErrors.get(locale.getCountry()));
        }
        return locale;
    }

    /**
     * The country fix is checked before the language, so a locale with country UK keeps its
     * language even if unsupported: it_UK becomes it_GB. Otherwise pt_BR becomes Locale.US, while
     * fr_CA is returned unchanged.
     */
    public static Locale getSupportedLocale() {
        final Locale locale = Locale.getDefault();
        Locale result = null;
        if (locale == null) {
            result = Locale.US;
        } else if (knownErrors.containsKey(locale.getCountry())) {
            result = new Locale(locale.getLanguage(), knownErrors.get(locale.getCountry()));
        } else if (!supportedLanguages.contains(locale.getLanguage())) {
            result = Locale.US;
        } else {
            result = locale;
        }
        return result;
    }

    /**
     * Order of precedence: first the country on the user address held by UserManager, then the
     * value saved by setShippingCountry, then the country of getUserLocale.
     */
    public String getShippingCountry(final Context context) {
        String shippingCountry;
        final UserAddress userAddress = UserManager.getInstance().getUserAddress();
        if (userAddress != null && userAddress.getCountry() != null) {
            shippingCountry = userAddress.getCountry();
        } else {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            shippingCountry = sharedPreferences.getString(PREF_SHIPPING_COUNTRY_KEY, getUserLocale().getCountry());
        }
        return shippingCountry;
    }

    public static void setShippingCountry(Context context, String countryCode) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(PREF_SHIPPING_COUNTRY_KEY, countryCode).apply();
    }

    /**
     * Only countryCode affects the result. The country name is rendered in the language of
     * getSupportedLocale, not the language passed to the Locale constructor.
     */
    public String getCountryNameWithCode(String countryCode) {
        final Locale locale = new Locale("en", countryCode);
        return locale.getDisplayCountry(getSupportedLocale());
    }

    /**
     * Each map is requested only while it is null or empty, so calls after both have loaded do
     * nothing.
     */
    public void load(final Context context) {
        if (cldrRegions == null || cldrRegions.isEmpty()) {
            loadCLDRRegions(context);
        }
        if (currencies == null || currencies.isEmpty()) {
            loadCurrencies(context);
        }
    }

    /**
     * Each name is followed by ", " and the last two characters are cut off. For example, ["US",
     * "CA"] builds "A, B, " and returns "A, B", where A and B are the region names, or the raw
     * codes while regions are not loaded. An empty list gives "" and null gives null.
     */
    public String getRegionsDisplayString(final Context context, final ArrayList<String> regions) {
        final String result;
        if (regions == null) {
            result = null;
        } else {
            final StringBuilder sb = new StringBuilder();
            for (final String region : regions) {
                sb.append(getRegionDisplayString(context, region));
                sb.append(", ");
            }
            final String value;
            if (sb.length() > 0) {
                value = sb.toString().substring(0, sb.length() - 2);
            } else {
                value = sb.toString();
            }
            result = value;
        }
        return result;
    }

    /**
     * Falls back to the code itself when the region is unknown or the data is not loaded yet. When
     * the data is missing, the call still starts a load through getCLDRRegionForCode.
     */
    public String getRegionDisplayString(final Context context, final String region) {
        String result = region;
        try {
            final CLDRRegion cldrRegion = getCLDRRegionForCode(context, result);
            if (cldrRegion != null) {
                result = cldrRegion.getName();
            }
        } catch (DataNotLoadedException e) {
        }
        return result;
    }

    /**
     * Throws only while the map is null, after starting a load. Once loaded, an unknown code
     * returns null instead of throwing. Callers can ask again after CLDR_LOADED_EVENT.
     */
    public CLDRRegion getCLDRRegionForCode(final Context context, String code) throws DataNotLoadedException {
        if (cldrRegions == null) {
            loadCLDRRegions(context);
            throw new DataNotLoadedException();
        }
        return cldrRegions.get(code);
    }

    /**
     * Unlike the lookups, this does not throw. The first call starts a load and returns null.
     */
    public Map<String, CLDRRegion> getCLDRRegions(final Context context) {
        if (cldrRegions == null) {
            loadCLDRRegions(context);
        }

        return cldrRegions;
    }

    public Map<String, LocalizedCurrency> getCurrencies(final Context context) {
        if (currencies == null || currencies.isEmpty()) {
            loadCurrencies(context);
        }
        return currencies;
    }

    /**
     * Returns the region followed by the regions named directly in its getPartOf that exist in the
     * map. The parents of those parents are not followed. While data is loading it returns null
     * rather than throwing, and for an unknown code it returns an empty list.
     */
    public ArrayList<CLDRRegion> getCLDRRegionsForCode(final Context context, String code) {
        ArrayList<CLDRRegion> result;
        if (cldrRegions == null) {
            loadCLDRRegions(context);
            result = null;
        } else {
            result = new ArrayList<CLDRRegion>();
            CLDRRegion region = cldrRegions.get(code);
            if (region != null) {
                result.add(region);
                for (String s : region.getPartOf()) {
                    CLDRRegion superRegion = cldrRegions.get(s);
                    if (superRegion != null) {
                        result.add(superRegion);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The anonymous TypeToken subclass keeps the generic HashMap type for Gson. The regions are
     * stored only when the loader's callback runs, which copies each map key into its region's
     * code and then posts CLDR_LOADED_EVENT. loadedLocale is set when the load is requested, not
     * when it finishes.
     */
    private void loadCLDRRegions(final Context context) {
        final Type jsonType = new TypeToken<HashMap<String, CLDRRegion>>() {

        }.getType();
        new JsonLoader<HashMap<String, CLDRRegion>>(context, jsonType, new JsonLoader.OnLoadFinishListener<HashMap<String, CLDRRegion>>() {
            @Override
            public void onLoadFinish(HashMap<String, CLDRRegion> result) {
                cldrRegions = result;
                for (final String key : cldrRegions.keySet()) {
                    final CLDRRegion region = cldrRegions.get(key);
                    region.setCode(key);
                }
                BusProvider.getInstance().post(CLDR_LOADED_EVENT);
            }
        }).execute(getLocalizedFile("regions.json"));
        loadedLocale = getSupportedLocale();

    }

    /**
     * Follows the same pattern as loadCLDRRegions for currencies.json. Map keys become currency
     * codes, CURRENCIES_LOADED_EVENT is posted from the callback, and loadedLocale is updated when
     * the load is requested.
     */
    private void loadCurrencies(final Context context) {
        final Type jsonType = new TypeToken<HashMap<String, LocalizedCurrency>>() {

        }.getType();
        new JsonLoader<HashMap<String, LocalizedCurrency>>(context, jsonType, new JsonLoader.OnLoadFinishListener<HashMap<String, LocalizedCurrency>>() {
            @Override
            public void onLoadFinish(HashMap<String, LocalizedCurrency> result) {
                currencies = result;
                for (final String key : currencies.keySet()) {
                    final LocalizedCurrency currency = currencies.get(key);
                    currency.setCode(key);
                }
                BusProvider.getInstance().post(CURRENCIES_LOADED_EVENT);
            }
        }).execute(getLocalizedFile("currencies.json"));
        loadedLocale = getSupportedLocale();
    }

    /**
     * Returns null for a stateCode absent from the map. countryCode is passed into State as given
     * and is not checked against the region.
     */
    public State getState(Context context, String countryCode, String stateCode) throws DataNotLoadedException {
        if (cldrRegions == null) {
            loadCLDRRegions(context);
            throw new DataNotLoadedException();
        }
        if (!cldrRegions.containsKey(stateCode)) {
            return null;
        }
        return new State(countryCode, cldrRegions.get(stateCode));
    }

    /**
     * An unknown code comes back unchanged, so the result can still be shown as a label.
     */
    public String getStateName(Context context, String stateCode) throws DataNotLoadedException {
        if (cldrRegions == null) {
            loadCLDRRegions(context);
            throw new DataNotLoadedException();
        }
        if (cldrRegions.containsKey(stateCode)) {
            return cldrRegions.get(stateCode).getName();
        }
        return stateCode;
    }

    /**
     * Keeps regions of type "state" that are part of countryCode. HashMap order is arbitrary, so
     * the list is sorted by each State's display name, using the application context.
     */
    public ArrayList<State> getStatesForCountry(final Context context, String countryCode) throws DataNotLoadedException {
        if (cldrRegions == null) {
            loadCLDRRegions(context);
            throw new DataNotLoadedException();
        }
        final ArrayList<State> result = new ArrayList<>();
        for (String regionCode : cldrRegions.keySet()) {
            CLDRRegion cldrRegion = cldrRegions.get(regionCode);
            if (cldrRegion.getType().equals("state") && cldrRegion.isPartOf(countryCode)) {
                result.add(new State(countryCode, cldrRegion));
            }
        }
        final Context applicationContext = context.getApplicationContext();
        Collections.sort(result, new Comparator<State>() {
            @Override
            public int compare(State lhs, State rhs) {
                return lhs.getDisplayName(applicationContext).compareTo(rhs.getDisplayName(applicationContext));
            }
        });
        return result;
    }

    /**
     * Keeps only regions of type "country" and sorts them by Country's natural ordering.
     */
    public ArrayList<Country> getCountriesList(Context context) throws DataNotLoadedException {
        if (cldrRegions == null) {
            loadCLDRRegions(context);
            throw new DataNotLoadedException();
        }
        ArrayList<Country> result = new ArrayList<>();
        for (String regionCode : cldrRegions.keySet()) {
            if (!cldrRegions.get(regionCode).getType().equals("country")) {
                continue;
            }
            result.add(new Country(cldrRegions.get(regionCode)));
        }
        Collections.sort(result);
        return result;
    }

    /**
     * An unknown code yields the entry for the United States instead of null.
     */
    public Country getCountry(final Context context, final String countryCode) throws DataNotLoadedException {
        if (cldrRegions == null) {
            loadCLDRRegions(context);
            throw new DataNotLoadedException();
        } else {
            CLDRRegion cldrRegion = cldrRegions.get(countryCode);
            return cldrRegion == null ? new Country(cldrRegions.get(Locale.US.getCountry())) : new Country(cldrRegion);
        }
    }

    /**
     * True if region is part of any code in baseRegions; an empty list gives false.
     */
    public static boolean isPartOf(ArrayList<String> baseRegions, CLDRRegion region) {
        boolean result = false;
        for (String regionCode : baseRegions) {
            if (region.isPartOf(regionCode)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The callback writes through the static instance rather than this object, so it depends on
     * getInstance having stored the singleton before the response arrives. A null body leaves the
     * existing rates alone. A failure is only logged, so the rates stay null until a later success
     * or a call to setCurrencyRates.
     */
    private void loadCurrencyRates() {
        CurrencyApiHelper.getCurrencyRates(new Callback<Map<String, BigDecimal>>() {
            @Override
            public void success(Map<String, BigDecimal> currencyRates, Response response) {
                if (currencyRates != null) {
                    LocaleManager.instance.currencyRates = new HashMap<>(currencyRates);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                LogHelper.logError("Currency API", error.getMessage());
            }
        });
    }

    /**
     * Stores the given map as is, so later changes the caller makes to it show through
     * getCurrencyRates.
     */
    public void setCurrencyRates(Map<String, BigDecimal> rates) {
        this.currencyRates = rates;
    }

    public Map<String, BigDecimal> getCurrencyRates() {
        return currencyRates;
    }

    /**
     * Returns null both when rates are not loaded and when the code has no rate.
     */
    public BigDecimal getCurrencyRate(String currencyCode) {
        if (currencyRates == null) {
            return null;
        }
        return currencyRates.get(currencyCode);
    }

    /**
     * Returns true only when rates are loaded and contain both codes. Each missing code is
     * reported to Mixpanel, but only once rates are loaded. For example, with rates for USD and
     * EUR, base USD and new SEK, it returns false and sends one event for SEK. If the same missing
     * code is passed twice, two events are sent.
     */
    public boolean checkCurrencies(final Context context, final String baseCurrencyCode, final String newCurrencyCode) {
        boolean result = true;

        if (currencyRates == null || currencyRates.containsKey(baseCurrencyCode) == false || currencyRates.containsKey(newCurrencyCode) == false) {
            result = false;
        }

        if (currencyRates != null && currencyRates.containsKey(baseCurrencyCode) == false) {
            MixpanelHelper.track(context, "Exception: Missing currency", MixpanelHelper.createJson("Currency", baseCurrencyCode));
        }

        if (currencyRates != null && currencyRates.containsKey(newCurrencyCode) == false) {
            MixpanelHelper.track(context, "Exception: Missing currency", MixpanelHelper.createJson("Currency", newCurrencyCode));
        }

        return result;
    }

    /**
     * Priority goes to the app_currency preference, then the currency of getUserLocale, then USD.
     * The default argument is computed before the preference is read. So when Currency.getInstance
     * throws IllegalArgumentException for the locale, the saved preference is not read either and
     * USD is returned.
     */
    public String getUserCurrencyCode(final Context context) {
        final String result;

        if (context == null) {
            result = null;
        } else {
            String currencyCode = "USD";

            try {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                currencyCode = prefs.getString("app_currency", Currency.getInstance(getUserLocale()).getCurrencyCode());
            } catch (IllegalArgumentException ignore) {
                // fall silently to "USD"
            }

            result = currencyCode;
        }

        return result;
    }

    /**
     * Reloads both maps only when the supported locale differs from the one recorded at the last
     * load request, so the assets match the current language.
     */
    public void reloadLocalizedData(final Context context) {
        if (needsToReload()) {
            loadCLDRRegions(context);
            loadCurrencies(context);
        }
    }

    private boolean needsToReload() {
        final Locale currentLocale = getSupportedLocale();
        return loadedLocale == null || !loadedLocale.equals(currentLocale);
    }

    /**
     * Only two-letter codes are looked up, and the answer is whether that region is part of R_EU.
     * While data is not loaded the result is false, and a load has been started.
     */
    public boolean isEuropeanUnionCountry(final Context context, final String countryId) {
        boolean result;
        if (TextUtils.isEmpty(countryId) || countryId.length() != 2) {
            result = false;
        } else {
            try {
                final CLDRRegion region = getCLDRRegionForCode(context, countryId);
                result = region != null && region.isPartOf("R_EU");
            } catch (DataNotLoadedException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    public String getLocalizedFile(final String filename) {
        return getLocalizedAssetsPath() + filename;
    }

    /**
     * The full locale string is tried before the language, but the map keys are bare languages.
     * For example, fr_CA misses "fr_CA", matches "fr" and gives "localization-data/fr_FR/". en_US
     * matches neither and gives "localization-data/".
     */
    private String getLocalizedAssetsPath() {
        String localizedAssets = "";
        // Get current locale
        final Locale locale = getSupportedLocale();
        if (localizedAssetsMap.containsKey(locale.toString())) {
            localizedAssets = localizedAssetsMap.get(locale.toString());
        } else if (localizedAssetsMap.containsKey(locale.getLanguage())) {
            localizedAssets = localizedAssetsMap.get(locale.getLanguage());
        }
        return "localization-data/" + localizedAssets;
    }

}
