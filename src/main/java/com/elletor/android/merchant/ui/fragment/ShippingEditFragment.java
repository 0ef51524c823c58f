/*
 * Builds an editable form for one shipping alternative as a RecyclerView of view holders, and
 * their callbacks write each edit straight into the shippingAlternative model. resetView rebuilds
 * the whole holder list from that model, so any change that alters which rows appear (pricing
 * type, regions, delivery days, description, pickup address) calls it again. Sub-editors are
 * either started for a result (regions, description, exceptions, place autocomplete) or answer
 * over the event bus (delivery-days dialog); their answers update the model and redraw. Saving
 * validates every holder and then the region lists, and only then passes the edited model and its
 * first-attach copy to the host activity's Listener.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.squareup.otto.Subscribe;
import com.elletor.android.EditDescriptionActivity;
import com.elletor.android.R;
import com.elletor.android.WebViewActivity;
import com.elletor.android.api.BusProvider;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.merchant.RegionsPickerActivity;
import com.elletor.android.merchant.ShippingExceptionActivity;
import com.elletor.android.merchant.ui.adapter.MerchantViewHolderAdapter;
import com.elletor.android.merchant.ui.holder.BigEditTextViewHolder;
import com.elletor.android.merchant.ui.holder.CardBottomViewHolder;
import com.elletor.android.merchant.ui.holder.CardTopViewHolder;
import com.elletor.android.merchant.ui.holder.DividerViewHolder;
import com.elletor.android.merchant.ui.holder.EmptyViewHolder;
import com.elletor.android.merchant.ui.holder.HintViewHolder;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.merchant.ui.holder.PriceViewHolder;
import com.elletor.android.merchant.ui.holder.SectionTitleViewHolder;
import com.elletor.android.merchant.ui.holder.ToggleAndPriceViewHolder;
import com.elletor.android.merchant.ui.holder.discount.TypeViewHolder;
import com.elletor.android.merchant.ui.holder.home.OnboardingStepViewHolder;
import com.elletor.android.merchant.ui.holder.order.NoteViewHolder;
import com.elletor.android.merchant.ui.holder.product.ProductSimpleViewHolder;
import com.elletor.android.model.CLDRRegion;
import com.elletor.android.model.ShippingAlternative;
import com.elletor.android.model.ShippingPerItemRule;
import com.elletor.android.ui.fragment.ElletorIntervalDialogFragment;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.DataNotLoadedException;
import com.elletor.android.util.KeyboardUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShippingEditFragment extends Fragment {
  private static final String SHIPPING_HELP_URL =
      "https://help.elletor.com/hc/en-us/articles/205534661-Setting-up-your-shipping-options";
  /**
   * Used both as the dialog fragment tag and as the id that onIntervalDialogEvent matches, so that
   * only events from this dialog change the delivery days.
   */
  private static final String DIALOG_DAYS_ID = "dialog_days_id";
  /**
   * Id of the exceptions row, which lets onActivityResult find that single row and update its
   * label without rebuilding the list.
   */
  private static final String EXCEPTIONS_ID = "EXCEPTIONS_ID";

  /**
   * Argument keys written by newInstance and read back in onAttach.
   */
  private static final String STORE_ID = "STORE_ID";
  private static final String STORE_CURRENCY = "STORE_CURRENCY";
  private static final String STORE_COUNTRY = "STORE_COUNTRY";
  private static final String SHIPPING_ALTERNATIVE = "SHIPPING_ALTERNATIVE";
  private static final String ONBOARDING_STEP = "ONBOARDING_STEP";
  /**
   * Request codes that tell onActivityResult which sub-screen is answering; they must stay
   * distinct from each other.
   */
  private static final int REQUEST_REGION = 10;
  private static final int REQUEST_DESCRIPTION = 11;
  private static final int REQUEST_EXCLUDED_REGION = 12;
  private static final int REQUEST_EXCEPTIONS = 13;
  private static final int REQUEST_CODE_ADDRESS = 14;

  /**
   * Row id given to the pickup address holder.
   */
  private static final String PICKUP_ADDRESS = "PICKUP_ADDRESS";

  /**
   * Null when the host does not implement Listener, and again after onDetach; every call through
   * it is guarded by a null check.
   */
  private Listener listener;
  /**
   * Replaced wholesale by resetView; the adapter reads this field on each call, so the new list is
   * seen once notifyDataSetChanged runs.
   */
  private List<MerchantViewHolder> viewHolders;
  private MerchantViewHolderAdapter adapter;
  private String storeId;
  private String storeCurrency;
  private String storeCountry;
  private ShippingAlternative shippingAlternative;
  /**
   * Copy taken on first attach; nothing in this class edits it afterwards.
   */
  private ShippingAlternative shippingAlternativeOriginal;
  private View fab;
  /**
   * Non-null only in the onboarding flow, where it adds a hint row, hides the FAB and adds the
   * next menu item.
   */
  private OnboardingStepViewHolder.OnboardingStep step;
  private RecyclerView recyclerView;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The instance is retained across configuration changes, so shippingAlternative and its
    // unsaved edits survive rotation; onAttach reads the alternative from the arguments only on the
    // first attach.
    setRetainInstance(true);
    setHasOptionsMenu(true);

    View rootView = inflater.inflate(R.layout.fragment_store_shipping_edit, container, false);

    // The FAB is the save action outside onboarding; it runs the same validation path as the next
    // menu item.
    fab = rootView.findViewById(R.id.btnFab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        saveAlternative(v.getContext());
      }
    });

    // During onboarding the FAB is hidden and saving goes through action_next in
    // onOptionsItemSelected.
    fab.setVisibility(step != null ? View.GONE : View.VISIBLE);

    recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
    int padding = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
    recyclerView.setPadding(padding, recyclerView.getPaddingTop(), padding, recyclerView.getPaddingBottom());
    recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
    // The anonymous adapter returns the field rather than a captured list, so the lists that
    // resetView rebuilds are picked up without creating a new adapter.
    adapter = new MerchantViewHolderAdapter() {
      @Override public List<MerchantViewHolder> getViewHolders() {
        return viewHolders;
      }
    };
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Dismisses the soft keyboard as soon as the user starts dragging the list, so it does not
        // stay over the form while scrolling.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          KeyboardUtil.hideKeyboard(getActivity());
        }
      }
    });
    recyclerView.setAdapter(adapter);

    // Needs the adapter created above, since resetView ends with notifyDataSetChanged, and needs
    // shippingAlternative, which onAttach sets before onCreateView runs.
    resetView();
    return rootView;
  }

  @Override public void onResume() {
    super.onResume();
    // Bus events are received only while the fragment is resumed; an interval dialog event posted
    // while it is paused does not reach this fragment.
    BusProvider.getInstance().register(this);
  }

  @Override public void onPause() {
    super.onPause();
    BusProvider.getInstance().unregister(this);
  }

  /**
   * Rows are added in a fixed order: optional onboarding hint, pricing card, destination card
   * (delivery only), details card, special offers card (non-free only), then a bottom spacer. Each
   * card is bracketed by CardTop and CardBottom holders. Rebuilding drops the old holders, which
   * is safe only because every field listener has already pushed its text into the model.
   */
  private void resetView() {
    viewHolders = new ArrayList<MerchantViewHolder>();

    if (step != null) {
      viewHolders.add(new HintViewHolder(step.getKey(), step.getLabel(), step.getHint()));
    }

    // TRANSLATORS: * Store Settings > Shipping > Shipping Alternative
    viewHolders.add(new SectionTitleViewHolder(
        getString(R.string.store_settings_shipping_rate_title), getString(R.string.action_help), new SectionTitleViewHolder.Listener() {
      @Override public void onButtonClicked(View view) {
        startActivity(WebViewActivity.createInstance(getActivity(), SHIPPING_HELP_URL,
            getString(R.string.label_shipping_options)));
      }
    }));
    viewHolders.add(new CardTopViewHolder());

    // When the model's pricing type is not supported, a note replaces both the type selector and
    // the price rows.
    if (shippingAlternative.isPricingTypeSupported()) {
      CharSequence typeDisclaimer = shippingAlternative.getTypeDisclaimer(getActivity());
      viewHolders.add(new TypeViewHolder(ShippingAlternative.getSupportedTypes(),
          ShippingAlternative.getSupportedTypesLabels(getActivity()), shippingAlternative.getPricingType(),
          // TRANSLATORS: * Store Settings > Shipping > Shipping > Type
          getString(R.string.shipping_type), typeDisclaimer, new TypeViewHolder.Listener() {
        @Override public void onTypeChanged(String type) {
          // Changing the type rebuilds the form so that addPricingViews adds the price rows for
          // the new type.
          shippingAlternative.setPricingType(type);
          resetView();
        }
      }));
      addPricingViews(shippingAlternative.getPricingType());
    } else {
      viewHolders.add(new NoteViewHolder(
          // TRANSLATORS: * Store Settings > Shipping > Shipping > Type not supported
          getString(R.string.store_settings_shipping_pricing_not_supported), null));
    }
    viewHolders.add(new CardBottomViewHolder());

    if (shippingAlternative.isDelivery()) {
      // TRANSLATORS: Store Settings > Shipping > Destination
      viewHolders.add(new SectionTitleViewHolder(
          getString(R.string.store_settings_shipping_destination_title)));
      viewHolders.add(new CardTopViewHolder());
      String destinationSummary = LocaleManager.getInstance()
          .getRegionsDisplayString(getActivity(), shippingAlternative.getRegions());
      viewHolders.add(new ProductSimpleViewHolder(
          // TRANSLATORS: * Store Settings > Shipping > Destination > Destination
          getString(R.string.store_settings_shipping_destination), destinationSummary,
          getString(R.string.store_settings_shipping_destination_hint),
          new ProductSimpleViewHolder.Listener() {
            @Override public void onClick(View caption, View text) {
              launchRegionPicker(text.getContext());
            }
          }));

      viewHolders.add(new DividerViewHolder());
      String excludedSummary = LocaleManager.getInstance()
          .getRegionsDisplayString(getActivity(), shippingAlternative.getExcludedRegions());
      // The enabled state is fixed when the row is built; the click handler checks hasRegions
      // again and shows a snackbar instead of opening the picker when there are no destinations.
      final boolean enable = shippingAlternative.hasRegions();
      viewHolders.add(new ProductSimpleViewHolder(
          // TRANSLATORS: * Store Settings > Shipping > Destination > Excluded Destination
          getString(R.string.store_settings_shipping_excluded_regions), excludedSummary,
          getString(R.string.store_settings_shipping_excluded_regions_hint), enable,
          new ProductSimpleViewHolder.Listener() {
            @Override public void onClick(View caption, View text) {
              if (shippingAlternative.hasRegions()) {
                launchExcludedRegionPicker(text.getContext());
              } else {
                Snackbar.make(recyclerView,
                    // TRANSLATORS: This is displayed if the user tries to modify the
                    // Excluded Destination while no destination is selected.
                    text.getContext().getString(R.string.error_empty_destination),
                    Snackbar.LENGTH_LONG).show();
              }
            }
          }));

      viewHolders.add(new CardBottomViewHolder());
    }
    // TRANSLATORS: Store Settings > Shipping > Details
    viewHolders.add(
        new SectionTitleViewHolder(getString(R.string.store_settings_shipping_details)));
    viewHolders.add(new CardTopViewHolder());

    viewHolders.add(new BigEditTextViewHolder(
        // TRANSLATORS: * Store Settings > Shipping > Details > Title
        getString(R.string.store_settings_shipping_alternative_title),
        shippingAlternative.getTitle(),
        getString(R.string.store_settings_shipping_alternative_title_hint), 50,
        new BigEditTextViewHolder.Listener() {
          @Override public void onTextChanged(String text) {
            // A new alternative (no id) stores null when its title is cleared, while an existing
            // alternative stores the empty string.
            if (shippingAlternative.getId() == null && TextUtils.isEmpty(text)) {
              shippingAlternative.setTitle(null);
            } else {
              shippingAlternative.setTitle(text);
            }
          }
        }));

    if (shippingAlternative.isDelivery()) {
      viewHolders.add(new DividerViewHolder());
      String deliveryDays = shippingAlternative.getDeliveryDaysString(getActivity());
      viewHolders.add(new ProductSimpleViewHolder(
          // TRANSLATORS: * Store Settings > Shipping > Details > Delivery Time
          getString(R.string.store_settings_shipping_delivery_time), deliveryDays,
          // TRANSLATORS: * Store Settings > Shipping > Details > Hint for days since order expected
          // to be delivered
          getString(R.string.store_settings_shipping_delivery_time_days_hint), new ProductSimpleViewHolder.Listener() {
        @Override public void onClick(View caption, View text) {
          showDeliveryDaysDialog();
        }
      }, new ProductSimpleViewHolder.Requirement() {
        // Read by validateRequiredFields through the holder's isValid, so saving a delivery
        // alternative without delivery days stops at this row with this message.
        @Override public boolean isValid() {
          return shippingAlternative.hasDeliveryDays();
        }

        @Override public String getErrorMessage() {
          // TRANSLATORS: * Store Settings > Shipping > Details > Delivery Time > No Days error
          return getString(R.string.error_shipping_no_days);
        }
      }));
    }

    viewHolders.add(new DividerViewHolder());
    // An empty description is passed as null so the row shows its hint instead of blank text.
    String description = null;
    if (!TextUtils.isEmpty(shippingAlternative.getDescription())) {
      description = shippingAlternative.getDescription();
    }
    viewHolders.add(new ProductSimpleViewHolder(
        // TRANSLATORS: * Store Settings > Shipping > Details > Descriptions
        getString(R.string.store_settings_shipping_alternative_description), description,
        // TRANSLATORS: * Store Settings > Shipping > Details > Descriptions > Hint
        getString(R.string.store_setting_alternative_info_empty), new ProductSimpleViewHolder.Listener() {
      @Override public void onClick(View caption, View text) {
        launchEditDescription();
      }
    }));

    // The pickup address row appears only for alternatives whose requireAddress returns true.
    if (shippingAlternative.requireAddress()) {
      viewHolders.add(new DividerViewHolder());
      viewHolders.add(new ProductSimpleViewHolder(
          PICKUP_ADDRESS,
          // TRANSLATORS: * Store Settings > Shipping > Pickup Address
          getString(R.string.store_settings_shipping_alternative_pickup_address),
          shippingAlternative.getPickUpLocation(), "",
          new ProductSimpleViewHolder.Listener() {
            @Override public void onClick(View caption, View text) {
              try {
                Activity activity = getActivity();
                // The activity theme is switched before the autocomplete screen opens; the
                // REQUEST_CODE_ADDRESS branch of onActivityResult switches it back to AppTheme.
                activity.setTheme(R.style.SearchTheme);
                Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                    .zzeZ(shippingAlternative.getPickUpLocation())
                    .build(activity);
                // The chosen place comes back in onActivityResult under REQUEST_CODE_ADDRESS.
                startActivityForResult(intent, REQUEST_CODE_ADDRESS);
              } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {

                // When Play services is missing or needs repair, the exception is logged through
                // LogHelper and a snackbar is shown; the pickup location stays unchanged.
                LogHelper.logExceptionToFabric(e);
                Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT)
                    .show();
              }
            }
          }));
    }
    viewHolders.add(new CardBottomViewHolder());

    // Special offers apply only to alternatives that are not free, and this section holds the
    // free-above-a-threshold toggle.
    if (!shippingAlternative.isFree()) {
      // TRANSLATORS: * Store Settings > Special Offers
      viewHolders.add(new SectionTitleViewHolder(getString(R.string.store_settings_special_offers)));
      viewHolders.add(new CardTopViewHolder());
      // The toggle starts on when freeAtPrice is non-empty, and the price field starts with that
      // value.
      viewHolders.add(new ToggleAndPriceViewHolder(
          // TRANSLATORS: * Store Settings > Shipping > Details > Free at price > Free shipping
          getString(R.string.store_settings_shipping_free_shipping),
          // TRANSLATORS: * Store Settings > Shipping > Details > Free at price > Free at price (in a
          // [store currency].
          getString(R.string.store_settings_shipping_free_shipping_threshold),
          // TRANSLATORS: * Store Settings > Shipping > Details > Free at price > Free at price
          getString(R.string.store_settings_shipping_alternative_price),
          !TextUtils.isEmpty(shippingAlternative.getFreeAtPrice()), shippingAlternative.getCurrency(),
          shippingAlternative.getFreeAtPrice(), new ToggleAndPriceViewHolder.AmountValidator() {
            // Reports an error only when the toggle requires a price and the field is empty; any
            // other input returns null, which means no error.
            @Override public String getErrorMessage(boolean required, String string) {
              return required && TextUtils.isEmpty(string) ?
                  ShippingEditFragment.this.getResources()
                      .getString(R.string.store_settings_shipping_price_error_empty) : null;
            }

            // Every string passes this check, so only the empty-when-required rule above can
            // reject the threshold.
            @Override public boolean isPriceValid(final String price) {
              return true;
            }
          }, new ToggleAndPriceViewHolder.Listener() {
        @Override public void onPriceChanged(String text) {
          shippingAlternative.setFreeAtPrice(text);
        }

        @Override public void onEmptyInput() {
          shippingAlternative.setFreeAtPrice(null);
        }

        // Turning the toggle off clears the threshold. Turning it on leaves the model unchanged
        // until a price is typed.
        @Override public void onStateChange(boolean enabled) {
          if (!enabled) {
            shippingAlternative.setFreeAtPrice(null);
          }
        }
      }));
      viewHolders.add(new CardBottomViewHolder());
    }

    // Trailing spacer row whose height comes from a dimension resource.
    viewHolders.add(new EmptyViewHolder((int) getResources()
        .getDimension(R.dimen.merchant_shipping_alternative_bottom_padding)));

    adapter.notifyDataSetChanged();
  }

  /**
   * A "flat" type adds one price row. A "per_item" type adds first-item and additional-item price
   * rows plus an exceptions row. Any other type adds no rows here.
   */
  private void addPricingViews(String pricingType) {
    if (pricingType.equals("flat")) {
      String priceString = null;
      // A new alternative whose price is 0 gets a null string, so the field shows its hint instead
      // of a zero. A saved alternative shows String.valueOf of its price even when that price is
      // 0.
      if (shippingAlternative.getId() != null || shippingAlternative.getPrice() != 0) {
        priceString = String.valueOf(shippingAlternative.getPrice());
      }
      PriceViewHolder priceViewHolder = new PriceViewHolder(
          // TRANSLATORS: * Store Settings > Shipping > Details > Price
          getString(R.string.store_settings_shipping_alternative_price), priceString,
          shippingAlternative.getCurrency(), PriceViewHolder.createDefaultValidator(getActivity()),
          new PriceViewHolder.Listener() {
            @Override public void onPriceChanged(String text) {
              shippingAlternative.setPriceFromString(text);
            }

            // Clearing the field leaves the model's price as it was.
            @Override public void onEmptyInput() {
            }
          });
      priceViewHolder.setMarginTop(false);
      viewHolders.add(priceViewHolder);
    } else if (pricingType.equals("per_item")) {
      String priceFirstItem = null;
      // Same rule as the flat price: the field is left empty only for a new alternative with a
      // zero first-item price.
      if (shippingAlternative.getId() != null || shippingAlternative.getPriceFirstItem() != 0) {
        priceFirstItem = String.valueOf(shippingAlternative.getPriceFirstItem());
      }
      PriceViewHolder priceViewFirstHolder = new PriceViewHolder(
          // TRANSLATORS: * Store Settings > Shipping > Details > Price for first item
          "priceFirstItem",
          getString(R.string.store_settings_shipping_alternative_price_first),
          getString(R.string.store_settings_shipping_alternative_price), priceFirstItem,
          shippingAlternative.getCurrency(), true,
          PriceViewHolder.createDefaultValidator(getActivity()), new PriceViewHolder.Listener() {
            @Override public void onPriceChanged(String text) {
              shippingAlternative.setPriceFirstItem(text);
            }

            @Override public void onEmptyInput() {
            }
          });
      priceViewFirstHolder.setMarginTop(false);
      viewHolders.add(priceViewFirstHolder);

      String priceAdditional = null;
      // Same rule again, applied to the additional-item price.
      if (shippingAlternative.getId() != null || shippingAlternative.getPriceAdditionalItem() != 0) {
        priceAdditional = String.valueOf(shippingAlternative.getPriceAdditionalItem());
      }
      PriceViewHolder priceAdditionalViewHolder = new PriceViewHolder(
          // TRANSLATORS: * Store Settings > Shipping > Details > Price for additional items
          "priceAdditionalItem",
          getString(R.string.store_settings_shipping_alternative_price_additional),
          getString(R.string.store_settings_shipping_alternative_price), priceAdditional,
          shippingAlternative.getCurrency(), true,
          PriceViewHolder.createDefaultValidator(getActivity()), new PriceViewHolder.Listener() {
            @Override public void onPriceChanged(String text) {
              shippingAlternative.setPriceAdditionalItem(text);
            }

            @Override public void onEmptyInput() {
            }
          });
      priceAdditionalViewHolder.setMarginTop(false);
      viewHolders.add(priceAdditionalViewHolder);
      viewHolders.add(new DividerViewHolder());
      // The count of exception rules, or null, which makes the row show its no-exception hint.
      final String label = getPricingRuleLabel();
      viewHolders.add(new ProductSimpleViewHolder(
          // TRANSLATORS: * Store Settings > Shipping > Details > Price > Exceptions
          EXCEPTIONS_ID,
          getString(R.string.store_settings_shipping_alternative_exceptions), label,
          getString(R.string.store_settings_shipping_no_exception),
          new ProductSimpleViewHolder.Listener() {
            @Override public void onClick(View caption, View text) {
              // The exceptions row stays in place after a result because onActivityResult updates
              // only its text, found through EXCEPTIONS_ID.
              launchExceptions();
            }
          }));
    }
  }

  /**
   * Returns null when the rule list is null or empty; otherwise it returns the rule count as text,
   * so three rules give "3".
   */
  private String getPricingRuleLabel() {
    ArrayList<ShippingPerItemRule> rules = shippingAlternative.getPerItemPricingRules();
    String label = null;
    if (rules != null) {
      if (!rules.isEmpty()) {
        label = String.valueOf(rules.size());
      }
    }
    return label;
  }

  /**
   * Passes the current rules and the store currency; the edited list comes back as the
   * EXTRA_EXCEPTIONS extra under REQUEST_EXCEPTIONS.
   */
  private void launchExceptions() {
    Intent intent = ShippingExceptionActivity.createInstance(getActivity(), storeId,
        shippingAlternative.getPerItemPricingRules(), storeCurrency);
    startActivityForResult(intent, REQUEST_EXCEPTIONS);
  }

  /**
   * Opens the description editor with the current text; the result comes back in the "description"
   * extra under REQUEST_DESCRIPTION.
   */
  private void launchEditDescription() {
    Intent intent = EditDescriptionActivity.createInstance(getActivity(),
        shippingAlternative.getDescription(), null,
        getString(R.string.store_settings_shipping_alternative_description_tooltip),
        getString(R.string.store_settings_shipping_alternative_description), 500);
    startActivityForResult(intent, REQUEST_DESCRIPTION);
  }

  /**
   * When the model has no minimum or maximum delivery days, the dialog opens at 3 and 10. Either
   * value falls back on its own, so a stored minimum of 5 with no maximum opens at 5 and 10.
   */
  private void showDeliveryDaysDialog() {
    Integer min = shippingAlternative.getMinimumDeliveryDays();
    Integer max = shippingAlternative.getMaximumDeliveryDays();
    if (min == null) {
      min = 3;
    }
    if (max == null) {
      max = 10;
    }
    ElletorIntervalDialogFragment frag = ElletorIntervalDialogFragment.createInstance(DIALOG_DAYS_ID,
        getString(R.string.store_settings_shipping_delivery_time),
        getString(R.string.store_settings_shipping_delivery_time_days), 0, 255, min, max);
    // The result does not come through onActivityResult; the dialog posts an Event that
    // onIntervalDialogEvent receives over the bus.
    frag.show(getActivity().getFragmentManager(), DIALOG_DAYS_ID);
  }

  /**
   * Ignores events with any other id. The model is updated even when the fragment is detached, but
   * the view is rebuilt only while an activity is attached.
   */
  @Subscribe public void onIntervalDialogEvent(ElletorIntervalDialogFragment.Event event) {
    if (DIALOG_DAYS_ID.equals(event.getId())) {
      shippingAlternative.setMinimumDeliveryDays(event.getMin());
      shippingAlternative.setMaximumDeliveryDays(event.getMax());
      if (getActivity() != null) {
        resetView();
      }
    }
  }

  /**
   * Gets the current destinations and the store country; the result arrives under REQUEST_REGION
   * in the "selected" extra.
   */
  private void launchRegionPicker(Context context) {
    Intent intent = RegionsPickerActivity.createIntent(context,
        getString(R.string.store_settings_shipping_destination),
        shippingAlternative.getRegions(), storeCountry);
    startActivityForResult(intent, REQUEST_REGION);
  }

  /**
   * Gets both the current destinations and the current exclusions, so the picker works against the
   * chosen destinations; the result arrives under REQUEST_EXCLUDED_REGION.
   */
  private void launchExcludedRegionPicker(Context context) {
    Intent intent = RegionsPickerActivity.createIntent(context,
        getString(R.string.store_settings_shipping_excluded_regions),
        shippingAlternative.getRegions(), shippingAlternative.getExcludedRegions(), storeCountry);
    startActivityForResult(intent, REQUEST_EXCLUDED_REGION);
  }

  /**
   * Replaces the destinations and then prunes the exclusions so they stay consistent with them.
   * For example, if the destinations change from one country to another, an excluded sub-region of
   * the old country is no longer part of any destination and is dropped.
   */
  private void regionsPicked(ArrayList<String> newRegions) {
    if (getActivity() != null && null != newRegions) {
      shippingAlternative.setRegions(newRegions);
      // Remove excluded regions that are not part of the new regions or are themselves destinations
      if (shippingAlternative.getExcludedRegions() != null) {
        Iterator<String> excludedIter = shippingAlternative.getExcludedRegions().iterator();
        while (excludedIter.hasNext()) {
          String exclude = excludedIter.next();
          try {
            CLDRRegion excludedRegion = LocaleManager.getInstance()
                .getCLDRRegionForCode(getActivity(), exclude);
            // Because && binds tighter than ||, a code is removed when it resolves to a region
            // outside the new destinations, or when it is itself listed as a destination. A code
            // that resolves to null is removed only in the second case.
            if (excludedRegion != null && !LocaleManager.isPartOf(shippingAlternative.getRegions(), excludedRegion) ||
                shippingAlternative.getRegions().contains(exclude)) {
              excludedIter.remove();
            }
          } catch (DataNotLoadedException e) {
            // Region data not loaded; the excluded region is kept
          }
        }
      }
      resetView();
    }
  }

  /**
   * The new exclusions are stored without checks; an overlap with the destinations is caught at
   * save time by validateRegions.
   */
  private void excludedRegionsPicked(ArrayList<String> newExcludedRegions) {
    if (getActivity() != null && null != newExcludedRegions) {
      shippingAlternative.setExcludedRegions(newExcludedRegions);
      resetView();
    }
  }

  /**
   * Only OK results with data update the model. A cancelled exceptions screen shows an error
   * snackbar. The address request restores the theme whatever the result. Any other request code
   * goes to the superclass.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_REGION && resultCode == Activity.RESULT_OK && data != null) {
      regionsPicked(data.getStringArrayListExtra("selected"));
    } else if (requestCode == REQUEST_EXCLUDED_REGION && resultCode == Activity.RESULT_OK &&
        data != null) {
      excludedRegionsPicked(
          data.getStringArrayListExtra("selected"));
    } else if (requestCode == REQUEST_DESCRIPTION && resultCode == Activity.RESULT_OK &&
        data != null) {
      shippingAlternative.setDescription(data.getStringExtra("description"));
      if (getActivity() != null) {
        resetView();
      }
    } else if (requestCode == REQUEST_EXCEPTIONS && resultCode == Activity.RESULT_OK && data != null) {
      // The rule list is replaced and then only the exceptions row is refreshed in place, without
      // a full resetView.
      ArrayList<ShippingPerItemRule> rules = data.getParcelableArrayListExtra("EXTRA_EXCEPTIONS");
      shippingAlternative.setPerItemPricingRules(rules);
      for (int i = 0; i < viewHolders.size(); i++) {
        MerchantViewHolder viewHolder = viewHolders.get(i);
        if (viewHolder.getId().equals(EXCEPTIONS_ID) && viewHolder instanceof ProductSimpleViewHolder) {
          ((ProductSimpleViewHolder) viewHolder).setText(getPricingRuleLabel());
          adapter.notifyItemChanged(i);
        }
      }
    } else if (requestCode == REQUEST_EXCEPTIONS && resultCode == Activity.RESULT_CANCELED) {
      Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_LONG).show();
    } else if (requestCode == REQUEST_CODE_ADDRESS) {
      // Restores the theme that was switched to SearchTheme just before the autocomplete screen
      // opened.
      getActivity().setTheme(R.style.AppTheme);

      if (resultCode == Activity.RESULT_OK) {
        Place place = PlaceAutocomplete.getPlace(getActivity(), data);
        // The place name is put in front of the address unless the address text already contains
        // it. For name N and an address A that does not contain N, the result is "N, A"; if A
        // contains N, it is just A.
        String pickup
            = place.getAddress()
            .toString()
            .contains(place.getName()) ? "" : place.getName() + ", ";

        shippingAlternative.setPickUpLocation(pickup + place.getAddress());
        resetView();
      } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
        Status status = PlaceAutocomplete.getStatus(getActivity(), data);
        LogHelper.logExceptionToFabric(new Exception("Failed setting shipping autocomplete place with status: " + status));
        Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT)
            .show();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Store arguments are read on every attach, but the alternative is read only while the field is
   * null, which means only once because the instance is retained. A null argument means a new
   * alternative is being added, created in the store currency.
   */
  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);

    storeId = getArguments().getString(STORE_ID);
    storeCurrency = getArguments().getString(STORE_CURRENCY);
    storeCountry = getArguments().getString(STORE_COUNTRY);
    step = getArguments().getParcelable(ONBOARDING_STEP);

    if (null == shippingAlternative) {
      shippingAlternative = getArguments().getParcelable(SHIPPING_ALTERNATIVE);
      if (null == shippingAlternative) {
        shippingAlternative = ShippingAlternative.createNew(storeCurrency);
      }
      // The copy is taken before any edit so onSave and onCancel can hand the host both the edited
      // alternative and its state as it was on first attach.
      shippingAlternativeOriginal = new ShippingAlternative(shippingAlternative);
    }

    try {
      // When the cast fails the exception is swallowed and listener stays null, so save, cancel
      // and delete do nothing.
      listener = (Listener) activity;
    } catch (Exception e) {
      // Host activity does not implement Listener
    }
  }

  @Override public void onDetach() {
    super.onDetach();
    listener = null;
  }

  /**
   * Non-onboarding entry point; the step argument is stored as null.
   */
  public static ShippingEditFragment newInstance(String storeId, String storeCurrency,
      String storeCountry, ShippingAlternative shippingAlternative) {
    return newInstance(storeId, storeCurrency, storeCountry, shippingAlternative, null);
  }

  /**
   * shippingAlternative may be null, in which case onAttach creates a new one.
   */
  public static ShippingEditFragment newInstance(String storeId, String storeCurrency,
      String storeCountry, ShippingAlternative shippingAlternative,
      OnboardingStepViewHolder.OnboardingStep step) {
    ShippingEditFragment fragment = new ShippingEditFragment();
    Bundle args = new Bundle();
    args.putString(STORE_ID, storeId);
    args.putString(STORE_CURRENCY, storeCurrency);
    args.putString(STORE_COUNTRY, storeCountry);
    args.putParcelable(SHIPPING_ALTERNATIVE, shippingAlternative);
    args.putParcelable(ONBOARDING_STEP, step);

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    // Delete is offered only for alternatives that already have an id, and the next action only in
    // the onboarding flow.
    if (shippingAlternative.getId() != null) {
      menuInflater.inflate(R.menu.shipping_alternative_edit, menu);
    }
    if (step != null) {
      menuInflater.inflate(R.menu.next, menu);
    }
  }

  /**
   * Stops at the first invalid holder: it marks that holder, redraws it and scrolls to it. The
   * scroll is posted so it runs after the adapter change is applied. An empty list passes.
   */
  private boolean validateRequiredFields() {
    for (int i = 0; i < viewHolders.size(); i++) {
      final int position = i;
      if (!viewHolders.get(position).isValid()) {
        viewHolders.get(position).setDisplayInvalid(true);
        adapter.notifyItemChanged(position);
        recyclerView.post(new Runnable() {
          @Override public void run() {
            recyclerView.smoothScrollToPosition(position);
          }
        });
        return false;
      }
    }
    return true;
  }

  /**
   * Only delivery alternatives are checked. With no destinations the region picker opens and the
   * save fails. If a destination is also excluded, a dialog opens for the first such region and
   * the save fails. Non-delivery alternatives always pass.
   */
  private boolean validateRegions(Context context) {
    boolean valid = true;
    // Make sure that we do not have any redundant changes i.e. region excluded but also specified
    // as destination
    if (shippingAlternative.isDelivery()) {
      if (shippingAlternative.getRegions() == null || shippingAlternative.getRegions().size() <= 0) {
        launchRegionPicker(context);
        valid = false;
      } else if (shippingAlternative.getExcludedRegions() != null) {
        for (String region : shippingAlternative.getRegions()) {
          if (shippingAlternative.getExcludedRegions().contains(region)) {
            showRegionDialog(context, region);
            valid = false;
            break;
          }
        }
      }
    }
    return valid;
  }

  /**
   * Each choice removes the region from one list and calls saveAlternative again, which validates
   * again, so a second overlapping region opens this dialog once more. Dismissing the dialog saves
   * nothing.
   */
  private void showRegionDialog(final Context context, final String region) {
    final CharSequence[] items = new CharSequence[]{
        // TRANSLATORS: Store Settings > Shipping > Destination
        getString(R.string.store_settings_shipping_keep_destination),
        // TRANSLATORS: Store Settings > Shipping > Destination
        getString(R.string.store_settings_shipping_keep_excluded)
    };
    new ElletorAlertDialog.Builder(context)
        // TRANSLATORS: Store Settings > Shipping > Destination
        .setTitle(getString(R.string.store_settings_shipping_destination_excluded,
            LocaleManager.getInstance().getRegionDisplayString(context, region)))
        .setItems(items, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
              removeExcludedRegionAndSave(context, region);
            } else if (which == 1) {
              removeDestinationAndSave(context, region);
            }
          }
        })
        .show();
  }

  /**
   * Edits the exclusions list in place through its getter before saving again.
   */
  private void removeExcludedRegionAndSave(Context context, String region) {
    shippingAlternative.getExcludedRegions().remove(region);
    saveAlternative(context);
  }

  private void removeDestinationAndSave(Context context, String region) {
    shippingAlternative.getRegions().remove(region);
    saveAlternative(context);
  }

  /**
   * The && short-circuits, so the region checks, which may open the picker or a dialog, run only
   * after every required field is valid.
   */
  private void saveAlternative(Context context) {
    if (validateRequiredFields() && validateRegions(context)) {
      if (listener != null) {
        listener.onSave(shippingAlternative, shippingAlternativeOriginal);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Home cancels the edit, and delete goes to the host without any validation.
      case android.R.id.home:
        cancelEdit();
        return true;
      case R.id.action_delete:
        if (listener != null) {
          listener.onDelete(shippingAlternative);
        }
        return true;
      case R.id.action_next:
        saveAlternative(getActivity());
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Passes the edited model, unsaved changes included, together with the first-attach copy, so the
   * host can compare or discard them.
   */
  public void cancelEdit() {
    if (listener != null) {
      listener.onCancel(shippingAlternative, shippingAlternativeOriginal);
    }
  }

  /**
   * Implemented by the host activity. onSave is called only after both validations pass; onCancel
   * and onDelete are called without validation.
   */
  public interface Listener {
    public void onCancel(ShippingAlternative shippingAlternative,
        ShippingAlternative shippingAlternativeOriginal);

    public void onSave(ShippingAlternative shippingAlternative,
        ShippingAlternative shippingAlternativeOriginal);

    public void onDelete(ShippingAlternative shippingAlternative);
  }
}
