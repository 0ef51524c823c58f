/*
 * Shows a merchant's store settings as one RecyclerView list of rows, grouped into cards, and
 * saves each edit through MerchantStoreManager. Loading is asynchronous: onResume asks the manager
 * for the store, shipping, payment and terms data, and the answers come back as Otto bus events.
 * Each event stores its data in a field and calls setupViews, which rebuilds the whole row list.
 * Edits start dialogs, pickers or activities. Their results come back through onActivityResult or
 * bus events, which change the row text right away, show a saving dialog and call the manager.
 * When an onboarding step is passed in, several sections are left out and a Next menu item appears
 * once the store has enough basic info.
 */
package com.elletor.android.merchant;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.WebViewActivity;
import com.elletor.android.api.BusProvider;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.PricingManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.api.event.PrivateStoreEvent;
import com.elletor.android.merchant.api.event.StorePaymentAlternativeEvent;
import com.elletor.android.merchant.api.event.StorePaymentAlternativesEvent;
import com.elletor.android.merchant.api.event.StoreShippingAlternativesEvent;
import com.elletor.android.merchant.api.event.StoreUpdateErrorEvent;
import com.elletor.android.merchant.api.event.TermsOptionsEvent;
import com.elletor.android.merchant.model.PaymentAlternative;
import com.elletor.android.merchant.model.PrimaryAddress;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.model.terms.Terms;
import com.elletor.android.merchant.model.terms.TermsOptions;
import com.elletor.android.merchant.ui.adapter.MerchantViewHolderAdapter;
import com.elletor.android.merchant.ui.dialog.SubdomainDialogFragment;
import com.elletor.android.merchant.ui.dialog.ZipCodeDialogFragment;
import com.elletor.android.merchant.ui.holder.CardBottomViewHolder;
import com.elletor.android.merchant.ui.holder.CardTopViewHolder;
import com.elletor.android.merchant.ui.holder.DividerViewHolder;
import com.elletor.android.merchant.ui.holder.EmptyViewHolder;
import com.elletor.android.merchant.ui.holder.HintViewHolder;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.merchant.ui.holder.SectionTitleViewHolder;
import com.elletor.android.merchant.ui.holder.SwitchViewHolder;
import com.elletor.android.merchant.ui.holder.home.OnboardingStepViewHolder;
import com.elletor.android.merchant.ui.holder.product.ProductSimpleViewHolder;
import com.elletor.android.model.Country;
import com.elletor.android.model.ShippingAlternative;
import com.elletor.android.model.State;
import com.elletor.android.storefronts.StorefrontEditDescriptionActivity;
import com.elletor.android.storefronts.event.UpdateCoverImageEvent;
import com.elletor.android.storefronts.ui.view.CoverImageViewHolder;
import com.elletor.android.ui.dialog.ElletorEditTextDialog;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.fragment.ElletorEditTextDialogFragment;
import com.elletor.android.ui.fragment.ElletorEmailDialogFragment;
import com.elletor.android.ui.picker.ElletorPickerActivity;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.CurrencyUtil;
import com.elletor.android.util.DataNotLoadedException;
import com.elletor.android.util.MediaUtil;
import com.elletor.android.util.PermissionUtil;
import com.elletor.android.util.StoreSettingsHelper;
import com.elletor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Manage the store settings
 */
public class StoreSettingsFragment extends Fragment {

    /**
     * Keys for the fragment arguments and the saved instance state. STORE is only ever read, in
     * onCreateView.
     */
    private static final String STORE_ID = "STORE_ID";
    private static final String ONBOARDING_STEP = "ONBOARDING_STEP";
    private static final String STORE = "STORE";

    /**
     * Row ids. getViewHolder looks rows up by these ids. ID_CONTACT, ID_PAYPAL and ID_ZIP_CODE are
     * also passed to the edit dialogs, so onDialogEvent can tell which dialog sent a value.
     */
    private static final String ID_OPEN = "ID_OPEN";
    private static final String ID_COVER = "ID_COVER";
    private static final String ID_STORE_NAME = "ID_STORE_NAME";
    private static final String ID_DESCRIPTION = "ID_DESCRIPTION";
    private static final String ID_URL = "ID_URL";
    private static final String ID_CONTACT = "ID_CONTACT";
    private static final String ID_PAYPAL = "ID_PAYPAL";
    private static final String ID_STRIPE = "ID_STRIPE";
    private static final String ID_SHIPPING = "ID_SHIPPING";
    private static final String ID_COUNTRY = "ID_COUNTRY";
    private static final String ID_STATE = "ID_STATE";
    private static final String ID_ZIP_CODE = "ID_ZIP_CODE";
    private static final String ID_CURRENCY = "ID_CURRENCY";
    private static final String ID_TAX = "ID_TAX";
    private static final String ID_TNC = "ID_TNC";

    /**
     * Passed into the PayPal dialog subtitle as a format argument of
     * store_settings_payment_paypal_info.
     */
    private static final String PAYPAL_URL = "PayPal.com";
    /**
     * Page opened in WebViewActivity by the read-more button of the Stripe disclaimer dialog.
     */
    public static final String STRIPE_READ_MORE = "https://help.example/hc/en-us/articles/204988082-How-to-create-and-connect-a-Stripe-account";

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. They must stay
     * distinct from each other. The permission requests use their own codes, 121 and 122, inline.
     */
    private static final int REQUEST_CAMERA = 20;
    private static final int REQUEST_IMAGE = 21;
    private static final int REQUEST_CROP = 22;
    private static final int REQUEST_COUNTRY = 10;
    private static final int REQUEST_STATE = 11;
    private static final int REQUEST_CURRENCY = 12;
    private static final int REQUEST_TERMS = 13;
    private static final int REQUEST_DESCRIPTION = 14;
    private static final int REQUEST_TAX = 15;

    /**
     * Taken from the arguments in onAttach and possibly replaced from saved state in onCreateView.
     * Every manager call and every event filter uses it.
     */
    private String storeId;
    /**
     * Null until the cached copy or the loaded copy arrives. Every setup* method reads it, so
     * setupViews builds those sections only when it is set.
     */
    private PrivateStore store;
    /**
     * Shipping alternatives from the last successful StoreShippingAlternativesEvent. May be null
     * when the shipping label is built.
     */
    private ArrayList<ShippingAlternative> alternatives;
    /**
     * Payment alternatives from the last successful StorePaymentAlternativesEvent. The PayPal and
     * Stripe labels are derived from it.
     */
    private ArrayList<PaymentAlternative> paymentAlternatives;
    /**
     * Onboarding step from the arguments. When it is non-null, the hint row is added, some rows
     * and sections are left out, and the Next menu item can appear.
     */
    private OnboardingStepViewHolder.OnboardingStep step;
    /**
     * The list shown in the last country or currency picker. The index the picker returns points
     * into this list, so its order must match what was displayed.
     */
    private ArrayList<Country> countries;
    private ArrayList<String> currencies;
    private TermsOptions termsOptions;
    /**
     * The progress dialog on screen, if any. showLoading, showSaving and hideLoading keep at most
     * one by dismissing the old one first.
     */
    private ElletorProgressDialog progressDialog;

    private RecyclerView recyclerView;

    /**
     * Result code set on the host activity whenever a setting is changed here, so the caller can
     * tell that the store was edited.
     */
    public static final int EDITED = 4475;
    private MerchantViewHolderAdapter adapter;
    private ElletorEditTextDialog editNameDialog;
    /**
     * Rebuilt from scratch by setupViews. The adapter reads this field on every call instead of
     * holding its own copy.
     */
    private List<MerchantViewHolder> viewHolders;

    public StoreSettingsFragment() {
    }

    /**
     * Starts the fragment outside onboarding: the step is null, so every section is shown.
     */
    public static StoreSettingsFragment newInstance(String storeId) {
        return newInstance(storeId, null);
    }

    /**
     * The step may be null. It is stored as a parcelable next to the store id and read back in
     * onAttach.
     */
    public static StoreSettingsFragment newInstance(String storeId, OnboardingStepViewHolder.OnboardingStep step) {
        StoreSettingsFragment fragment = new StoreSettingsFragment();
        Bundle args = new Bundle();
        args.putString(STORE_ID, storeId);
        args.putParcelable(ONBOARDING_STEP, step);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reads the arguments in onAttach so that storeId and step are set before onCreateView and
        // onResume use them.
        this.storeId = getArguments().getString(STORE_ID);
        this.step = getArguments().getParcelable(ONBOARDING_STEP);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus subscription lasts only from onStart to onStop. Events posted while the fragment is
        // stopped do not reach the handlers below.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume starts all four loads again. Each answer comes back as a bus event that
        // refreshes the list.
        loadStore();
        loadShippingAlternatives();
        loadPaymentAlternatives();
        loadTermsAndConditions();

        // A save started earlier, for example before the fragment was recreated, may still be
        // running. In that case a spinner is shown until a store event calls hideLoading.
        boolean isLoading = MerchantStoreManager.getInstance().isSettingsInOperation(storeId);
        if (isLoading) {
            showLoading();
        } else {
            hideLoading();
        }

        // Builds the list right away from whatever is in the fields, such as the cached store, so
        // the screen is not empty while the events are still on their way.
        setupViews();
    }

    /**
     * Plain spinner without a message. It is skipped while the fragment is detached, because the
     * dialog needs an activity.
     */
    private void showLoading() {
        hideLoading();
        if(getActivity() != null) {
            progressDialog = ElletorProgressDialog.showLoading(getActivity(), null);
        }
    }

    /**
     * Same as showLoading, but with the save message. The edit paths call it just before the
     * manager's save call.
     */
    private void showSaving() {
        hideLoading();
        if(getActivity() != null) {
            progressDialog = ElletorProgressDialog.showLoading(getActivity(), getString(R.string.pending_action_save));
        }
    }

    /**
     * The field is cleared even when no dialog was shown, so a later check of progressDialog sees
     * no stale dialog.
     */
    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        progressDialog = null;
    }

    /**
     * Fetches only when there is no store yet or it has no primary address. The UserManager copy
     * is used for immediate display, and the manager answers later with a PrivateStoreEvent. A
     * store that already has an address is not fetched again.
     */
    private void loadStore() {
        if (store == null || store.getPrimaryAddress() == null) {
            store = UserManager.getInstance().getPrivateStore(storeId);
            MerchantStoreManager.getInstance().getPrivateStore(getActivity(), storeId);
        }
    }

    private void loadShippingAlternatives() {
        // The result arrives in onStoreShippingAlternativesEvent.
        MerchantStoreManager.getInstance().getShippingAlternatives(getActivity(), storeId, false);
    }

    /**
     * The result arrives in onStorePaymentAlternativesEvent.
     */
    private void loadPaymentAlternatives() {
        MerchantStoreManager.getInstance().getPaymentAlternatives(getActivity(), storeId, false);
    }

    private void loadTermsAndConditions() {
        // The result arrives in onTermsOptionsEvent.
        MerchantStoreManager.getInstance().loadTermsOptions(getActivity(), storeId);
    }

    /**
     * Ignores events for other stores. The loading dialog is hidden on success and on failure.
     * Only success replaces the store and rebuilds the list.
     */
    @Subscribe
    public void onPrivateStoreEvent(PrivateStoreEvent event) {
        if (TextUtils.equals(event.getStoreId(), storeId)) {
            hideLoading();
            if (event.isSuccess()) {
                store = event.getStore();
                setupViews();
            } else {
                Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rebuilding from the unchanged store field throws away row texts that the edit handlers set
     * before saving, so the rows show the stored values again.
     */
    @Subscribe
    public void onStoreUpdateErrorEvent(StoreUpdateErrorEvent event) {
        if (TextUtils.equals(event.getStoreId(), storeId)) {
            hideLoading();
            setupViews();
            Snackbar.make(recyclerView, R.string.store_settings_update_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Failed events and events for other stores are ignored, and the earlier list stays in place.
     */
    @Subscribe
    public void onStoreShippingAlternativesEvent(StoreShippingAlternativesEvent event) {
        if (event.isSuccess() && TextUtils.equals(storeId, event.getStoreId())) {
            alternatives = event.getShippingAlternatives();
            setupViews();
        }
    }

    /**
     * Same filter as shipping. The PayPal and Stripe rows take their labels from the new list when
     * setupViews runs.
     */
    @Subscribe
    public void onStorePaymentAlternativesEvent(StorePaymentAlternativesEvent event) {
        if (event.isSuccess() && TextUtils.equals(event.getStoreId(), storeId)) {
            paymentAlternatives = event.getPaymentAlternatives();
            setupViews();
        }
    }

    /**
     * Matches on the loaded store's id rather than storeId, so terms events that arrive before any
     * store is set are dropped.
     */
    @Subscribe
    public void onTermsOptionsEvent(TermsOptionsEvent event) {
        if (store != null && TextUtils.equals(store.getId(), event.getStoreId())) {
            termsOptions = event.getTermsOptions();
            setupViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Enables the options menu so that onPrepareOptionsMenu can control the Next item.
        View root = inflater.inflate(R.layout.fragment_store_settings, container, false);
        setHasOptionsMenu(true);
        // Values from saved state take priority over the argument values read in onAttach.
        if (savedInstanceState != null) {
            storeId  = savedInstanceState.getString(STORE_ID);
            store = savedInstanceState.getParcelable(STORE);
        }
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        int paddingSide = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
        // Adds the list side padding on top of the layout's own padding, on the left and right
        // only. Example: layout padding 8px and dimen 16px give 24px on each side.
        recyclerView.setPadding(
                recyclerView.getPaddingLeft() + paddingSide,
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight() + paddingSide,
                recyclerView.getPaddingBottom()
        );
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reads the viewHolders field on every call, so after setupViews swaps in a
        // new list, notifyDataSetChanged is enough to show it.
        adapter = new MerchantViewHolderAdapter() {
            @Override
            public List<MerchantViewHolder> getViewHolders() {
                return viewHolders;
            }
        };
        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the store id so that onCreateView can restore it after recreation.
        outState.putString(STORE_ID, storeId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.next, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The next item shows only during onboarding (step set) once the store has the minimum
        // shop info; it stays hidden while no store is loaded.
        menu.findItem(R.id.action_next).setVisible(step != null && store != null && store.hasMinimumShopInfo());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Next ends this step by acting as a back press. The call still falls through to super,
        // and its return value is used.
        if (item.getItemId() == R.id.action_next) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds every row in a fixed order: onboarding hint, general, payments, shipping, location
     * and legal, open switch. Without a store, only the hint row, if any, is shown. Needs an
     * attached activity, because it calls invalidateOptionsMenu on it.
     */
    private void setupViews() {
        viewHolders = new ArrayList<>();
        if (step != null) {
            viewHolders.add(new HintViewHolder(step.getKey(), step.getLabel(), step.getHint()));
        }
        if (store != null) {
            setupGenerals();
            setupPayments();
            setupShipping();
            setupLocationAndLegal();
            setupOpenToCustomer();
        }
        adapter.notifyDataSetChanged();
        // Runs onPrepareOptionsMenu again, so Next appears as soon as the rebuilt store meets the
        // minimum shop info.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * General card: name, address, short description and, outside onboarding, contact email, with
     * a divider between rows. Then a separate card holds the cover image. addTopCard opens a card,
     * addNewCardStart closes it and opens the next, and addEndCard closes the last.
     */
    private void setupGenerals() {
        viewHolders.add(new SectionTitleViewHolder(getString(R.string.settings_category_general)));
        addTopCard();
        viewHolders.add(new ProductSimpleViewHolder(
                ID_STORE_NAME,
                getString(R.string.store_name),
                store.getName(),
                "",
                new ProductSimpleViewHolder.Listener() {
                    @Override
                    public void onClick(View caption, View text) {
                        showEditName();
                    }
                }
        ));
        addDivider();
        // Shown as a fixed prefix plus the subdomain. onSubdomainEvent builds the same text with
        // the same prefix, so the two must stay in step.
        viewHolders.add(new ProductSimpleViewHolder(
                ID_URL,
                getString(R.string.store_settings_handle),
                "https://shop.example/" + store.getSubdomain(),
                "",
                new ProductSimpleViewHolder.Listener() {
                    @Override
                    public void onClick(View caption, View text) {
                        showEditSubdomain();
                    }
                }
        ));
        addDivider();
        viewHolders.add(new ProductSimpleViewHolder(
                ID_DESCRIPTION,
                getString(R.string.store_short_description),
                store.getShortDescription(),
                "",
                new ProductSimpleViewHolder.Listener() {
                    @Override
                    public void onClick(View caption, View text) {
                        showEditDescription();
                    }
                }
        ));
        // The contact email row is left out during onboarding.
        if (step == null) {
            addDivider();
            viewHolders.add(new ProductSimpleViewHolder(
                    ID_CONTACT,
                    getString(R.string.store_settings_contact_email),
                    store.getContactEmail(),
                    "",
                    new ProductSimpleViewHolder.Listener() {
                        @Override
                        public void onClick(View caption, View text) {
                            showEditContactEmail();
                        }
                    }
            ));
        }
        // Ends the general card and opens another one just for the cover image.
        addNewCardStart();
        viewHolders.add(new CoverImageViewHolder(
                ID_COVER,
                store.getWallpaper(),
                new CoverImageViewHolder.Listener() {
                    @Override
                    public void onClickRemove() {
                        showRemoveCoverImage();
                    }

                    @Override
                    public void onClickAdd() {
                        showEditCoverImage();
                    }

                    @Override
                    public void onClickLearnMore() {

                    }
                }
        ));
        addEndCard();
    }

    private void addDivider() {
        viewHolders.add(new DividerViewHolder());
    }

    /**
     * Cases: onboarding with a managed store gives no payment section; a managed store outside
     * onboarding gives PayPal only; an unmanaged store gives PayPal and Stripe.
     * StoreSettingsHelper builds the labels from paymentAlternatives, which may still be null.
     */
    private void setupPayments() {
        if (step != null && store.isManaged()) {
            return;
        }

        viewHolders.add(new SectionTitleViewHolder(getString(R.string.store_settings_payment)));
        addTopCard();
        viewHolders.add(new ProductSimpleViewHolder(
                ID_PAYPAL,
                getString(R.string.store_settings_payment_paypal),
                StoreSettingsHelper.getPayPalEmail(getActivity(), paymentAlternatives),
                "",
                new ProductSimpleViewHolder.Listener() {
                    @Override
                    public void onClick(View caption, View text) {
                        showEditPayPal();
                    }
                }
        ));
        // The Stripe row opens an information dialog, not an editor. Its buttons are dismiss and
        // read more.
        if (!store.isManaged()) {
            addDivider();
            viewHolders.add(new ProductSimpleViewHolder(
                    ID_STRIPE,
                    getString(R.string.store_settings_payment_stripe),
                    StoreSettingsHelper.getStripeInfo(getActivity(), paymentAlternatives),
                    "",
                    new ProductSimpleViewHolder.Listener() {
                        @Override
                        public void onClick(View caption, View text) {
                            new ElletorAlertDialog.Builder(getActivity())
                                    .setTitle(R.string.store_settings_payment_stripe)
                                    .setMessage(
                                            R.string.store_settings_stripe_disclaimer,
                                            R.style.grey_medium,
                                            2)
                                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNeutralButton(R.string.action_read_more, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the Stripe help page in the app's own
                                            // WebViewActivity, titled with the Stripe label.
                                            startActivity(WebViewActivity.createInstance(getActivity(),
                                                    STRIPE_READ_MORE,
                                                    getString(R.string.store_settings_payment_stripe)
                                            ));
                                        }
                                    })
                                    .show();
                        }
                    }
            ));
        }
        addEndCard();
    }

    /**
     * Shipping is edited in its own activity and is left out during onboarding.
     */
    private void setupShipping() {
        if (step != null) {
            return;
        }

        viewHolders.add(new SectionTitleViewHolder(getString(R.string.store_settings_shipping_section)));
        addTopCard();
        viewHolders.add(new ProductSimpleViewHolder(
                ID_SHIPPING,
                getString(R.string.store_settings_shipping),
                StoreSettingsHelper.getShippingAlternativesLabel(getActivity(), alternatives),
                "",
                new ProductSimpleViewHolder.Listener() {
                    @Override
                    public void onClick(View caption, View text) {
                        showEditShippingAlternatives();
                    }
                }
        ));
        addEndCard();
    }

    /**
     * Location and legal card. Country, state and zip show unless the store is both managed and
     * launched: managed and launched hides them, managed and not launched shows them. Currency
     * always shows. Tax and terms show only outside onboarding.
     */
    private void setupLocationAndLegal() {
        viewHolders.add(new SectionTitleViewHolder(getString(R.string.store_settings_location_and_legal)));
        addTopCard();
        if (!store.isManaged() || !store.hasBeenLaunched()) {
            viewHolders.add(new ProductSimpleViewHolder(
                    ID_COUNTRY,
                    getString(R.string.store_settings_country),
                    StoreSettingsHelper.getCountryName(getActivity(), store.getCountry()),
                    "",
                    true,
                    new ProductSimpleViewHolder.Listener() {
                        @Override
                        public void onClick(View caption, View text) {
                            showEditCountry();
                        }
                    }
            ));

            // State and zip rows appear only when the store's country code equals Locale.US's
            // country code, "US".
            if (Locale.US.getCountry().equals(store.getCountry())) {
                addDivider();
                viewHolders.add(new ProductSimpleViewHolder(
                        ID_STATE,
                        getString(R.string.store_settings_state),
                        StoreSettingsHelper.getStateName(getActivity(), store),
                        "",
                        new ProductSimpleViewHolder.Listener() {
                            @Override
                            public void onClick(View caption, View text) {
                                showEditState();
                            }
                        }
                ));
                addDivider();
                viewHolders.add(new ProductSimpleViewHolder(
                        ID_ZIP_CODE,
                        getString(R.string.store_settings_zipcode),
                        store.getPrimaryAddress() != null ? store.getPrimaryAddress().getZip() : "",
                        "",
                        new ProductSimpleViewHolder.Listener() {
                            @Override
                            public void onClick(View caption, View text) {
                                showEditZipCode();
                            }
                        }
                ));
            }
            // This divider separates the location rows from currency. It is added only when those
            // rows are, so currency never gets a leading divider.
            addDivider();
        }
        viewHolders.add(new ProductSimpleViewHolder(
                ID_CURRENCY,
                getString(R.string.store_settings_currency),
                StoreSettingsHelper.getCurrencyLabel(getActivity(), store.getCurrency()),
                "",
                true,
                new ProductSimpleViewHolder.Listener() {
                    @Override
                    public void onClick(View caption, View text) {
                        showEditCurrency();
                    }
                }
        ));
        // Tax and terms rows are left out during onboarding.
        if (step == null) {
            addDivider();
            viewHolders.add(new ProductSimpleViewHolder(
                    ID_TAX,
                    getString(R.string.store_settings_tax),
                    StoreSettingsHelper.getTaxLabel(getActivity(), store),
                    "",
                    new ProductSimpleViewHolder.Listener() {
                        @Override
                        public void onClick(View caption, View text) {
                            showEditTax();
                        }
                    }
            ));
            addDivider();
            viewHolders.add(new ProductSimpleViewHolder(
                    ID_TNC,
                    getString(R.string.store_settings_terms_conditions),
                    StoreSettingsHelper.getTncLabel(termsOptions),
                    "",
                    new ProductSimpleViewHolder.Listener() {
                        @Override
                        public void onClick(View caption, View text) {
                            showEditTnc();
                        }
                    }
            ));
        }
        addEndCard();
    }

    /**
     * Open-to-customers switch, in its own card after a spacer, outside onboarding only. For a
     * locked store, the subtitle carries the locked-store message as an error string and the flag
     * after it is false.
     */
    private void setupOpenToCustomer() {
        if (step != null) {
            return;
        }

        viewHolders.add(new EmptyViewHolder());
        addTopCard();
        CharSequence subtitle = null;
        if(store.isLocked()) {
            subtitle = StringUtils.getErrorString(getActivity(), getString(R.string.store_settings_locked_store));
        }
        viewHolders.add(new SwitchViewHolder(
                ID_OPEN,
                getString(R.string.store_settings_online),
                store.isOnline(),
                subtitle,
                !store.isLocked(),
                new SwitchViewHolder.Listener() {
                    @Override
                    public void onToggled(SwitchViewHolder viewHolder, View view, boolean newValue) {
                        // Acts only when the new position differs from the store's current status,
                        // so binding the switch to its current value saves nothing.
                        if (newValue != store.isOnline()) {
                            showEditOpen(newValue);
                        }
                    }
                }
        ));
        addEndCard();
    }

    /**
     * Closes the current card, adds a spacer of section_divider_height, and opens a new card.
     */
    private void addNewCardStart() {
        viewHolders.add(new CardBottomViewHolder());
        viewHolders.add(new EmptyViewHolder(getResources().getDimensionPixelSize(R.dimen.section_divider_height), true));
        viewHolders.add(new CardTopViewHolder());
    }

    /**
     * Closes the card and adds the same spacer that separates sections.
     */
    private void addEndCard() {
        viewHolders.add(new CardBottomViewHolder());
        viewHolders.add(new EmptyViewHolder(getResources().getDimensionPixelSize(R.dimen.section_divider_height), true));
    }

    private void addTopCard() {
        viewHolders.add(new CardTopViewHolder());
    }

    /**
     * Name editor. The dialog is kept in a field so the listener can dismiss it after starting the
     * save. isValid rejects empty input, and input is capped at 50 characters.
     */
    private void showEditName() {
        editNameDialog = new ElletorEditTextDialog.Builder()
                .setTitle(getString(R.string.store_name))
                .setDefaultValue(store.getName())
                .setSubtitle(getString(R.string.store_tooltip_store_name))
                .setPositiveButtonTitle(getString(R.string.action_ok))
                .setNegativeButtonTitle(getString(R.string.action_cancel))
                .setListener(new ElletorEditTextDialog.Listener() {
                    @Override
                    public boolean onPositiveClick(ElletorEditTextDialog dialog, String value) {
                        boolean changed = false;
                        // Saves only a changed name, and returns true only then. Submitting the
                        // same name starts no save and returns false.
                        if (!value.equals(store.getName())) {
                            getActivity().setResult(EDITED);
                            showSaving();
                            MerchantStoreManager.getInstance().saveName(getActivity(), storeId, value);
                            editNameDialog.dismiss();
                            changed = true;
                        }
                        return changed;
                    }

                    @Override
                    public boolean onNegativeClick(String s) {
                        return false;
                    }

                    @Override
                    public boolean isValid(String input) {
                        return !TextUtils.isEmpty(input);
                    }
                })
                .setMaxLimit(50)
                .show(getActivity());
    }

    /**
     * The chosen subdomain comes back on the bus as a SubdomainEvent, handled in onSubdomainEvent.
     */
    private void showEditSubdomain() {
        SubdomainDialogFragment fragment = SubdomainDialogFragment.createInstance(
                storeId,
                store.getSubdomain(),
                4,
                32
        );
        fragment.show(getFragmentManager(), "SubdomainDialogFragment");
    }

    /**
     * Opens the description editor. Its reply is handled under REQUEST_DESCRIPTION.
     */
    private void showEditDescription() {
        Intent intent = StorefrontEditDescriptionActivity.createInstance(getActivity(), store.getId(), store.getName(), store.getShortDescription());
        startActivityForResult(intent, REQUEST_DESCRIPTION);
    }

    /**
     * Email dialog tagged with ID_CONTACT, with no subtitle. A new value comes back through
     * onDialogEvent.
     */
    private void showEditContactEmail() {
        ElletorEmailDialogFragment fragment = ElletorEmailDialogFragment.createInstance(
                ID_CONTACT,
                getString(R.string.store_settings_contact_email),
                store.getContactEmail(),
                null
        );
        fragment.show(getFragmentManager(), "ElletorEmailDialogFragment");
    }

    /**
     * Going online saves at once. Going offline first asks for confirmation.
     */
    private void showEditOpen(final boolean newValue) {
        if (!newValue) {
            new ElletorAlertDialog.Builder(getActivity())
                    .setTitle(R.string.store_settings_offline_confirm)
                    .setMessage(R.string.store_settings_offline_confirm_message)
                    .setPositiveButton(R.string.action_proceed, new DialogInterface.OnClickListener() {
                        // Proceed saves the offline status. Cancel, or dismissing the dialog,
                        // flips the switch back on and refreshes the list, so the row matches the
                        // unchanged store.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateStoreStatus(false);
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((SwitchViewHolder) getViewHolder(ID_OPEN)).setOn(true);
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ((SwitchViewHolder) getViewHolder(ID_OPEN)).setOn(true);
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .show();
        } else {
            updateStoreStatus(true);
        }
    }

    /**
     * Starts the save with the saving dialog up. The handlers above that call hideLoading are what
     * take it down.
     */
    private void updateStoreStatus(boolean newValue) {
        showSaving();
        MerchantStoreManager.getInstance().updateStoreOnlineStatus(getActivity(), storeId, newValue);
    }

    /**
     * Asks for confirmation before removing the cover image. Cancel just closes the dialog.
     */
    private void showRemoveCoverImage() {
        new ElletorAlertDialog.Builder(getActivity())
                .setMessage(R.string.storefront_remove_cover)
                .setPositiveButton(R.string.action_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StoreSettingsFragment.this.removeWallpaper();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * Removes the wallpaper by passing null to setStoreWallpaper. No saving dialog is shown for
     * this.
     */
    private void removeWallpaper() {
        MerchantStoreManager.getInstance().setStoreWallpaper(getActivity(), store.getId(), null);

    }

    /**
     * Only failures are handled, and not per store: hide any dialog and show an error.
     */
    @Subscribe
    public void updateCoverImageResultReceived(UpdateCoverImageEvent event) {
        if (!event.isSuccess()) {
            hideLoading();
            errorUploadingImage();
        }
    }

    /**
     * The order of the items matters: index 0 opens the library, any other index opens the camera.
     */
    private void showEditCoverImage() {
        String[] items = {
                getString(R.string.merchant_image_source_library),
                getString(R.string.merchant_image_source_camera)
        };
        new ElletorAlertDialog.Builder(getActivity())
                .setTitle(R.string.merchant_change_wallpaper)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            launchGetImageIntent();
                        } else {
                            launchCameraIntent();
                        }
                    }
                })
                .show();
    }

    /**
     * 121 is the code launchGetImageIntent asks with, and 122 the code launchCameraIntent asks
     * with. On grant, the same launch method runs again and its permission check now passes. On
     * denial, a toast explains why the permission is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 121:
                if(PermissionUtil.checkResult(grantResults)) {
                    launchGetImageIntent();
                } else {
                    Toast.makeText(
                            getActivity(),
                            R.string.error_permission_required_images,
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            case 122:
                if(PermissionUtil.checkResult(grantResults)) {
                    launchCameraIntent();
                } else {
                    Toast.makeText(
                            getActivity(),
                            R.string.error_permission_required_camera,
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
        }
    }

    /**
     * Starts the camera only when the permission check returns true. Otherwise the request with
     * code 122 is answered in onRequestPermissionsResult. The photo comes back as REQUEST_CAMERA.
     */
    private void launchCameraIntent() {
        if(PermissionUtil.checkAndRequestPermissions(
                this,
                PermissionUtil.PERMISSIONS_CAMERA,
                122
        )) {
            Intent intent = new Intent(getActivity(), CameraActivity.class);
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    /**
     * Same pattern with storage read permission and code 121. It opens a chooser for any image
     * type, and the pick comes back as REQUEST_IMAGE.
     */
    private void launchGetImageIntent() {
        if(PermissionUtil.checkAndRequestPermissions(
                this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                121
        )) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_IMAGE);
        }
    }

    /**
     * Fills the dialog with the cached PayPal email. It is null when no PayPal alternative is
     * cached or it has no extras. A new value comes back through onDialogEvent under ID_PAYPAL.
     */
    private void showEditPayPal() {
        PaymentAlternative paypal = MerchantStoreManager.getInstance().getCachedPaymentAlternative(storeId, "paypal");
        String paypalEmail = paypal != null && paypal.getExtras() != null ? paypal.getExtras().getEmail() : null;
        String subtitle = getString(R.string.store_settings_payment_paypal_info, PAYPAL_URL);
        ElletorEmailDialogFragment fragment = ElletorEmailDialogFragment.createInstance(
                ID_PAYPAL,
                getString(R.string.store_settings_payment_paypal),
                paypalEmail,
                subtitle
        );
        fragment.show(getFragmentManager(), "ElletorEmailDialogFragment");
    }

    /**
     * Not started for a result. Updated shipping data is reloaded by onResume when the user comes
     * back.
     */
    private void showEditShippingAlternatives() {
        startActivity(StoreShippingActivity.createInstance(getActivity(), storeId));
    }

    /**
     * Caches the country list in the field for onActivityResult. The first country whose code
     * matches the store's country is preselected, and -1 means none matched. store.getCountry()
     * must be non-null here.
     */
    private void showEditCountry() {
        if(getActivity() == null) {
            return;
        }
        countries = PricingManager.get().getAvailableCountries(getActivity());
        if (countries == null || countries.isEmpty()) {
            Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        } else {
            CharSequence[] items = new CharSequence[countries.size()];
            int selectedIndex = -1;
            for (int i = 0; i < countries.size(); i++) {
                items[i] = countries.get(i).getDisplayName();
                if (selectedIndex == -1 && store.getCountry().equals(countries.get(i).getCode())) {
                    selectedIndex = i;
                }
            }
            Intent pickerIntent = ElletorPickerActivity.createIntent(getActivity(), getString(R.string.store_settings_country), items, selectedIndex);
            startActivityForResult(pickerIntent, REQUEST_COUNTRY);
        }
    }

    /**
     * Builds the picker from the states of the store's country, preselecting the first matching
     * code. A null list opens nothing. States not yet loaded give an error snackbar.
     */
    private void showEditState() {
        try {
            ArrayList<State> states = LocaleManager.getInstance().getStatesForCountry(getActivity(), store.getCountry());
            if (states != null) {
                int selectedIndex = -1;
                CharSequence[] items = new CharSequence[states.size()];
                for (int i = 0; i < items.length; i++) {
                    State state = states.get(i);
                    if (selectedIndex == -1 && state.getCode().equals(store.getState())) {
                        selectedIndex = i;
                    }
                    items[i] = state.getDisplayName(getActivity());
                }
                Intent pickerIntent = ElletorPickerActivity.createIntent(getActivity(), getString(R.string.store_settings_state), items, selectedIndex);
                startActivityForResult(pickerIntent, REQUEST_STATE);
            }
        } catch (DataNotLoadedException e) {
            Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Zip dialog tagged with ID_ZIP_CODE, prefilled with the current zip or empty. The new value
     * comes back through onDialogEvent.
     */
    private void showEditZipCode() {
        String zip = store.getPrimaryAddress() != null ? store.getPrimaryAddress().getZip() : "";
        ZipCodeDialogFragment fragment = ZipCodeDialogFragment.createInstance(
                ID_ZIP_CODE,
                getString(R.string.store_settings_zipcode),
                zip,
                null
        );
        fragment.show(getFragmentManager(), "ElletorEmailDialogFragment");
    }

    /**
     * Lists the currencies allowed for this store. Each is shown by the name from the currency
     * map, or by its code when the map has no entry: an unmapped code shows the code itself.
     * Preselection is skipped when the store has no currency.
     */
    private void showEditCurrency() {
        if(getActivity() == null) {
            return;
        }
        int selectedIndex = -1;
        currencies = PricingManager.get().getAvailableCurrenciesForStore(store);
        if (currencies == null || currencies.isEmpty()) {
            Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        } else {
            Hashtable<String, String> currencyMap = CurrencyUtil.getCurrencyEntryMap(getActivity());
            CharSequence[] items = new CharSequence[currencies.size()];
            for (int i = 0; i < currencies.size(); i++) {
                if (selectedIndex == -1 && !TextUtils.isEmpty(store.getCurrency()) && store.getCurrency().equals(currencies.get(i))) {
                    selectedIndex = i;
                }
                String currencyCode = currencies.get(i);
                String currencyName = currencyMap.get(currencyCode);
                if (currencyName == null) {
                    currencyName = currencyCode;
                }
                items[i] = currencyName;
            }
            Intent pickerIntent = ElletorPickerActivity.createIntent(getActivity(), getString(R.string.store_settings_currency), items, selectedIndex);
            startActivityForResult(pickerIntent, REQUEST_CURRENCY);
        }
    }

    /**
     * Tax editor. On RESULT_OK the row is relabeled and the store is loaded again.
     */
    private void showEditTax() {
        startActivityForResult(StoreSettingsTaxActivity.createInstance(getActivity(), storeId), REQUEST_TAX);
    }

    /**
     * Terms editor. It returns the chosen Terms under the TERMS extra.
     */
    private void showEditTnc() {
        startActivityForResult(MerchantTermsActivity.createInstance(getActivity(), storeId), REQUEST_TERMS);
    }

    /**
     * Picker results carry the chosen position in the index extra, which defaults to -1. The code
     * looks it up in a list rebuilt in the same order the picker showed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The country row text is set before the save returns. If the countries field was
            // lost, for example after recreation, it is fetched again. Example: index 2 gives
            // countries.get(2), and that country's code is sent to updateStoreCountry.
            case REQUEST_COUNTRY:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    getActivity().setResult(EDITED);
                    int selectedIndex = data.getIntExtra("index", -1);
                    ProductSimpleViewHolder viewHolder = (ProductSimpleViewHolder) getViewHolder(ID_COUNTRY);
                    if (countries == null) {
                        countries = PricingManager.get().getAvailableCountries(getActivity());
                    }
                    Country country = countries.get(selectedIndex);
                    if (viewHolder != null) {
                        viewHolder.setText(country.getDisplayName());
                    }
                    adapter.notifyDataSetChanged();
                    showSaving();
                    MerchantStoreManager.getInstance().updateStoreCountry(getActivity(), storeId, country.getCode());
                }
                break;
            // The states are fetched again from the store's country, so their order must match
            // what showEditState showed. If states are not loaded, nothing happens.
            case REQUEST_STATE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    getActivity().setResult(EDITED);
                    int selectedIndex = data.getIntExtra("index", -1);
                    ProductSimpleViewHolder viewHolder = (ProductSimpleViewHolder) getViewHolder(ID_STATE);
                    if (store == null) {
                        store = UserManager.getInstance().getPrivateStore(storeId);
                    }
                    try {
                        ArrayList<State> states = LocaleManager.getInstance().getStatesForCountry(getActivity(), store.getCountry());
                        State state = states.get(selectedIndex);
                        if (viewHolder != null) {
                            viewHolder.setText(state.getDisplayName(getActivity()));
                        }
                        adapter.notifyDataSetChanged();
                        showSaving();
                        MerchantStoreManager.getInstance().updateStoreState(getActivity(), storeId, state.getCode());
                    } catch (DataNotLoadedException e) {
                    }
                }
                break;
            case REQUEST_CURRENCY:
                // The currency row is relabeled and the chosen code is saved. The store and the
                // currency list are restored first if recreation cleared them.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    getActivity().setResult(EDITED);
                    int selectedIndex = data.getIntExtra("index", -1);
                    ProductSimpleViewHolder viewHolder = (ProductSimpleViewHolder) getViewHolder(ID_CURRENCY);
                    // Indexes the currencies list captured in showEditCurrency, or rebuilt after
                    // recreation, so that list must still match the order shown.
                    if (store == null) {
                        store = UserManager.getInstance().getPrivateStore(storeId);
                    }
                    if (currencies == null) {
                        currencies = PricingManager.get().getAvailableCurrenciesForStore(store);
                    }
                    String newCurrency = currencies.get(selectedIndex);
                    if (viewHolder != null) {
                        viewHolder.setText(StoreSettingsHelper.getCurrencyLabel(getActivity(), newCurrency));
                    }
                    adapter.notifyDataSetChanged();
                    showSaving();
                    MerchantStoreManager.getInstance().updateStoreCurrency(getActivity(), storeId, newCurrency);
                }
                break;
            // Only the terms row's text changes, taken from the returned Terms. No manager call is
            // made here.
            case REQUEST_TERMS:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Terms term = data.getParcelableExtra("TERMS");
                    ProductSimpleViewHolder viewHolder = (ProductSimpleViewHolder) getViewHolder(ID_TNC);
                    viewHolder.setText(term.getTitleDisplayString());
                    adapter.notifyDataSetChanged();
                }
                break;

            // Accepted whenever data is present, whatever the result code. The short description
            // is set on the local store and the list is rebuilt. No manager call is made here.
            case REQUEST_DESCRIPTION:
                if (data != null) {
                    getActivity().setResult(EDITED);
                    String newDescription = data.getStringExtra("description");
                    store.setShortDescription(newDescription);
                    setupViews();
                }
                break;
            // Relabels the tax row from the current store, then asks loadStore for fresh data.
            case REQUEST_TAX:
                if (resultCode == Activity.RESULT_OK) {
                    ProductSimpleViewHolder viewHolder = (ProductSimpleViewHolder) getViewHolder(ID_TAX);
                    if (viewHolder != null) {
                        viewHolder.setText(StoreSettingsHelper.getTaxLabel(getActivity(), store));
                    }
                    adapter.notifyDataSetChanged();
                    loadStore();
                }
                break;

            // Image addition.
            case REQUEST_CAMERA:
            // Camera and library results share one path: the chosen image goes through the crop
            // step before upload.
            case REQUEST_IMAGE:
                resultImageChooser(data);
                break;

            // CropActivity signals success with result code 1, not RESULT_OK, and puts the cropped
            // image under the URI extra.
            case REQUEST_CROP:
                if (resultCode == 1) {
                    Uri uri = data.getParcelableExtra("URI");
                    uploadImage(uri);
                }
                break;
        }

    }

    /**
     * Linear search that returns the first row with the given id. It returns null when the list
     * has not been built or no row matches. Callers that cast the result assume the row type their
     * id was created with.
     */
    private MerchantViewHolder getViewHolder(String id) {
        if (viewHolders == null) {
            return null;
        }
        for (MerchantViewHolder holder : viewHolders) {
            if (holder.getId().equals(id)) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Index of the first row with the given id, or -1. Unlike getViewHolder, it needs viewHolders
     * to be non-null.
     */
    private int getViewHolderPosition(String id) {
        for (int i = 0; i < viewHolders.size(); i++) {
            MerchantViewHolder holder = viewHolders.get(i);
            if (holder.getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ignores results with no data or no URI, as when the user cancels. A usable URI goes on to
     * cropping, and a load error shows a snackbar.
     */
    private void resultImageChooser(Intent data) {
        if (data != null && data.getData() != null) {
            MediaUtil.handlePickedUri(getActivity(), data.getData(), new MediaUtil.UriCallback() {
                @Override
                public void onUriReady(Uri uri) {
                    launchCropActivity(uri);
                }

                @Override
                public void onErrorLoadingUri(Uri uri) {
                    informUnableToLoadImage();
                }

                @Override
                public void onNeedToLoadRemoteUri(Uri uri) {
                }
            });
        }
    }

    /**
     * Shows the saving dialog, marks the activity as edited, logs an analytics event with the
     * store id, and starts the upload. A failure comes back as an UpdateCoverImageEvent.
     */
    private void uploadImage(Uri uri) {
        showSaving();
        getActivity().setResult(EDITED);
        MixpanelHelper.track(
                getActivity(),
                "Store Settings: Save Wallpaper",
                MixpanelHelper.createJson("Store ID", store.getId())
        );
        MerchantStoreManager.getInstance().uploadNewWallpaper(getActivity(), store.getId(), uri);
    }

    private void launchCropActivity(Uri uri) {
        startActivityForResult(CropActivity.createInstance(getActivity(), uri), REQUEST_CROP);
    }

    /**
     * Skipped when the view is not there, because the snackbar needs a view to attach to.
     */
    private void errorUploadingImage() {
        if (recyclerView != null) {
            Snackbar.make(
                    recyclerView,
                    R.string.error_something_went_wrong,
                    Snackbar.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Same guard, with the image-load message instead of the generic error.
     */
    private void informUnableToLoadImage() {
        if (recyclerView != null) {
            Snackbar.make(
                    recyclerView,
                    R.string.loading_image_error,
                    Snackbar.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Not filtered by store id. A changed subdomain updates the URL row with the same prefix as
     * setupGenerals and starts the save. An unchanged one does nothing. The store must be loaded.
     */
    @Subscribe
    public void onSubdomainEvent(SubdomainDialogFragment.SubdomainEvent event) {
        String newSubdomain = event.getSubdomain();
        if (!TextUtils.equals(store.getSubdomain(), newSubdomain)) {
            getActivity().setResult(EDITED);
            ProductSimpleViewHolder viewHolder = (ProductSimpleViewHolder) getViewHolder(ID_URL);
            showSaving();
            viewHolder.setText("https://shop.example/" + newSubdomain);
            MerchantStoreManager.getInstance().updateStoreSubdomain(getActivity(), storeId, newSubdomain);

        }
    }

    /**
     * Value events from the email and zip dialogs, sent to a case by the id each dialog was
     * created with. Events without a new value are ignored.
     */
    @Subscribe
    public void onDialogEvent(ElletorEditTextDialogFragment.Event event) {
        if (event.isNewValue()) {
            ProductSimpleViewHolder viewHolderContact;
            switch (event.getId()) {
                // The contact row text is set right away, before the save returns.
                case ID_CONTACT:
                    String newContactEmail = event.getValue();
                    viewHolderContact = (ProductSimpleViewHolder) getViewHolder(ID_CONTACT);
                    showSaving();
                    viewHolderContact.setText(newContactEmail);
                    adapter.notifyDataSetChanged();
                    MerchantStoreManager.getInstance().updateStoreContactEmail(getActivity(), storeId, newContactEmail);
                    break;
                // The previous email is whatever the row showed, or null when the row showed the
                // not-connected label. It goes along with the save, so a failed event can put the
                // old address back.
                case ID_PAYPAL:
                    getActivity().setResult(EDITED);
                    String email = event.getValue();
                    ProductSimpleViewHolder viewHolder = (ProductSimpleViewHolder) getViewHolder(ID_PAYPAL);
                    String previousEmail = viewHolder.getText().toString().equals(getString(R.string.store_settings_payment_not_connected)) ? null : viewHolder.getText().toString();
                    viewHolder.setText(email);
                    adapter.notifyDataSetChanged();
                    showSaving();
                    MerchantStoreManager.getInstance().updatePaymentAlternativeEmail(getActivity(), storeId, "paypal", email, previousEmail);
                    break;
                // Builds a new PrimaryAddress from the store's address, changes only the zip on
                // that new object, and sends it to updatePrimaryAddress. The store's own address
                // object is not changed here.
                case ID_ZIP_CODE:
                    getActivity().setResult(EDITED);
                    String newZip = event.getValue();
                    showSaving();
                    ProductSimpleViewHolder viewHolderZip = (ProductSimpleViewHolder) getViewHolder(ID_ZIP_CODE);
                    viewHolderZip.setText(newZip);
                    adapter.notifyDataSetChanged();
                    PrimaryAddress copy = new PrimaryAddress(store.getPrimaryAddress());
                    copy.setZip(newZip);
                    MerchantStoreManager.getInstance().updatePrimaryAddress(getActivity(), storeId, copy);
                    break;
            }
        }
    }

    /**
     * Hides the dialog for any outcome for this store. Only a failed PayPal update shows the email
     * error, restores the earlier email in the row and opens the PayPal dialog again.
     */
    @Subscribe
    public void onStorePaymentAlternativeEvent(StorePaymentAlternativeEvent event) {
        if (TextUtils.equals(event.getStoreId(), storeId)) {
            hideLoading();
            if(!event.isSuccess() && event.getPaymentId().equals("paypal")) {
                Snackbar.make(recyclerView, R.string.store_settings_email_error, Snackbar.LENGTH_SHORT).show();
                ProductSimpleViewHolder viewHolder = (ProductSimpleViewHolder) getViewHolder(ID_PAYPAL);
                viewHolder.setText(event.getPreviousEmail());
                adapter.notifyDataSetChanged();
                showEditPayPal();
            }
        }
    }

    /**
     * Gives the host access to the list view. It is null before onCreateView.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

}
