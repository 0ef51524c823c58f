/*
 * Edits what a discount applies to: the whole store, or a chosen set of products and store
 * categories. onAttach reads the store id and discount from the arguments and keeps a copy as the
 * original, and onCreateView builds the rows and the floating menu. The list's content is the
 * viewHolders field, which the adapter returns as is, so every change to that list is followed by
 * a matching adapter notification. The floating buttons open pickers whose results replace the
 * chosen products or categories. The save and home menu items hand the edited discount, or the
 * edited and original pair, to the hosting activity's Listener.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.elletor.android.R;
import com.elletor.android.merchant.MerchantProductsPickerActivity;
import com.elletor.android.merchant.MerchantStoreCategoryActivity;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.model.DiscountApplicable;
import com.elletor.android.merchant.ui.adapter.MerchantViewHolderAdapter;
import com.elletor.android.merchant.ui.holder.CardBottomViewHolder;
import com.elletor.android.merchant.ui.holder.CardTopViewHolder;
import com.elletor.android.merchant.ui.holder.DividerViewHolder;
import com.elletor.android.merchant.ui.holder.EmptyViewHolder;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.merchant.ui.holder.SectionTitleViewHolder;
import com.elletor.android.merchant.ui.holder.discount.DiscountViewHolder;
import com.elletor.android.merchant.ui.holder.product.ProductToggleViewHolder;
import com.elletor.android.model.Product;
import com.elletor.android.model.StoreCategory;

import java.util.ArrayList;
import java.util.List;

public class DiscountApplicableFragment extends Fragment
    implements View.OnClickListener, DiscountViewHolder.Listener, ProductToggleViewHolder.Listener {
  private final static String DISCOUNT = "DISCOUNT";
  private final static String DISCOUNT_ORIGINAL = "DISCOUNT_ORIGINAL";

  private final static String TYPE_PRODUCT = "PRODUCT";
  private final static String TYPE_CATEGORY = "CATEGORY";

  private Discount discount;
  /**
   * Snapshot of the discount before any edit, handed to onCancel alongside the edited one.
   */
  private Discount discountOriginal;
  private String storeId;
  private Listener listener;

  private static final int REQUEST_CATEGORIES = 10;
  private static final int REQUEST_PRODUCTS = 11;

  private static final String STORE_ID = "STORE_ID";

  /* Views */
  private RecyclerView recyclerView;
  private MerchantViewHolderAdapter adapter;
  private FloatingActionsMenu fabMenu;
  /**
   * Ordered rows of the list; the adapter reads this very list, so the field may be swapped or
   * changed only together with a notify call.
   */
  private List<MerchantViewHolder> viewHolders;

  /**
   * Number of rows that stay visible in store-wide mode (the toggle and its card bottom, so 2);
   * content rows always start at this index.
   */
  private int topCount;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    // After a recreation onAttach made the original from the arguments' discount, which may hold
    // the edits; both come back from the saved state instead.
    if (savedInstanceState != null) {
      discount = savedInstanceState.getParcelable(DISCOUNT);
      discountOriginal = savedInstanceState.getParcelable(DISCOUNT_ORIGINAL);
    }

    Context context = inflater.getContext();
    View view = inflater.inflate(R.layout.fragment_discount_applicable, container, false);

    view.setBackgroundColor(getResources().getColor(R.color.grey_bg));

    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    int sidePadding = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
    // The side padding is added to whatever padding the layout already gives the list.
    recyclerView.setPadding(recyclerView.getPaddingLeft() + sidePadding, recyclerView.getPaddingTop(),
        recyclerView.getPaddingRight() + sidePadding, recyclerView.getPaddingBottom());
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Any scroll closes an open floating menu.
        if (fabMenu.isExpanded()) fabMenu.collapse();
      }
    });

    fabMenu = (FloatingActionsMenu) view.findViewById(R.id.fabMenu);
    fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
      @Override public void onMenuExpanded() {
        // The list is dimmed while the menu is open and restored when it closes.
        recyclerView.setAlpha(0.1f);
      }

      @Override public void onMenuCollapsed() {
        recyclerView.setAlpha(1);
      }
    });

    view.findViewById(R.id.fabProduct).setOnClickListener(this);
    view.findViewById(R.id.fabCategory).setOnClickListener(this);

    adapter = new MerchantViewHolderAdapter() {
      @Override public List<MerchantViewHolder> getViewHolders() {
        return viewHolders;
      }
    };

    recyclerView.setAdapter(adapter);

    // This must run after the adapter is set, because resetView notifies it, and after discount is
    // known from onAttach or the saved state.
    resetView();

    return view;
  }

  private void createViewHolders() {
    viewHolders = new ArrayList<>();
    viewHolders.add(new ProductToggleViewHolder(getString(R.string.discount_storewide),
        discount.isStoreWide(), this));
    viewHolders.add(new CardBottomViewHolder());
    topCount = viewHolders.size();

    // A store-wide discount shows only the toggle; the product and category rows are built only
    // when it is off.
    if (!discount.isStoreWide()) {
      createContentViewHolders();
    }
  }

  private void createContentViewHolders() {
    // Products
    int productCount = (discount.getApplicableTo() != null && discount
        .getApplicableTo().getProducts() != null) ? discount.getApplicableTo().getProducts().size() : 0;

    viewHolders.add(new SectionTitleViewHolder(
        getResources().getQuantityString(R.plurals.label_product_count, productCount, productCount)));
    if (productCount > 0) {
      viewHolders.add(new CardTopViewHolder());
      for (int i = 0; i < productCount; i++) {
        Product product = discount.getApplicableTo().getProducts().get(i);
        // Products without images get an empty image URL instead of null.
        String image = "";
        if (product.hasImages()) image = product.getFirstImageUrl(435);
        viewHolders.add(
            new DiscountViewHolder(product.getId(), TYPE_PRODUCT, product.getTitle(), image, this));
        viewHolders.add(new DividerViewHolder());
      }
      // Example: 2 products add title, card top, 2 item and 2 divider rows, and a card bottom,
      // which is 7 rows; 1 category then adds 6 rows (including the extra empty row), and the
      // final padding row makes 2+7+6+1 = 16.
      viewHolders.add(new CardBottomViewHolder());
    }

    // Categories
    int categoryCount = (discount.getApplicableTo() != null
        && discount.getApplicableTo().getCategories() != null) ? discount.getApplicableTo()
        .getCategories()
        .size() : 0;
    viewHolders.add(new SectionTitleViewHolder(
        getResources().getQuantityString(R.plurals.label_categories_count, categoryCount, categoryCount)));

    if (categoryCount > 0) {
      viewHolders.add(new CardTopViewHolder());
      for (int i = 0; i < categoryCount; i++) {
        StoreCategory category = discount.getApplicableTo().getCategories().get(i);
        viewHolders.add(
            new DiscountViewHolder(category.getId(), TYPE_CATEGORY, category.getTitle(), null, this));
        viewHolders.add(new DividerViewHolder());
      }
      viewHolders.add(new CardBottomViewHolder());
      // This spacer row is added only when at least one category is listed.
      viewHolders.add(new EmptyViewHolder());
    }
    viewHolders.add(
        new EmptyViewHolder((int) getResources().getDimension(R.dimen.merchant_product_bottom_padding)));
  }

  private void resetView() {
    createViewHolders();
    adapter.notifyDataSetChanged();
  }

  @Override public void onCheckedChanged(boolean isChecked) {
    // Only the flag changes here; applicableTo keeps its products and categories until save clears
    // it.
    discount.setStorewide(isChecked);
    if (isChecked) {
      // The count is taken before truncating. For example, with 16 rows, positions 2 to 15 (14
      // rows) are reported as removed.
      int removeOffset = viewHolders.size() - topCount;
      viewHolders = viewHolders.subList(0, topCount);
      adapter.notifyItemRangeRemoved(topCount, removeOffset);
    } else {
      createContentViewHolders();
      // Content rows are appended after the top rows, and everything past topCount is reported as
      // inserted.
      adapter.notifyItemRangeInserted(topCount, viewHolders.size() - topCount);
    }
  }

  @Override public void onRemove(DiscountViewHolder discountViewHolder) {
    // A holder that is no longer in the list, for example after a rebuild, gives -1 and is
    // ignored.
    int position = viewHolders.indexOf(discountViewHolder);
    if (position != -1) {
      String type = discountViewHolder.getType();
      String id = discountViewHolder.getId();
      if (TYPE_PRODUCT.equals(type)) {
        // Only the first entry with a matching id is removed from the discount's list.
        for (int i = 0; i < discount.getApplicableTo().getProducts().size(); i++) {
          if (id.equals(discount.getApplicableTo().getProducts().get(i).getId())) {
            discount.getApplicableTo().getProducts().remove(i);
            break;
          }
        }
      } else if (TYPE_CATEGORY.equals(type)) {
        for (int i = 0; i < discount.getApplicableTo().getCategories().size(); i++) {
          if (id.equals(discount.getApplicableTo().getCategories().get(i).getId())) {
            discount.getApplicableTo().getCategories().remove(i);
            break;
          }
        }
      }
      // Only the item row goes at once, so the removal animates. Its divider, the card edges and
      // the section count are fixed by the full rebuild 400 ms later.
      viewHolders.remove(position);
      adapter.notifyItemRemoved(position);
      recyclerView.postDelayed(new Runnable() {
        @Override public void run() {
          // The screen may have been left meanwhile; a detached fragment has no resources.
          if (isAdded()) resetView();
        }
      }, 400);
    }
  }

  @Override public void onClick(View view) {
    if (view.getId() == R.id.fabProduct) {
      fabMenu.collapse();
      // The current products, or null when none were ever chosen, are passed to the picker.
      ArrayList<Product> products =
          discount.getApplicableTo() != null ? discount.getApplicableTo().getProducts() : null;
      Intent intent = MerchantProductsPickerActivity.createIntent(getActivity(), storeId,
          discount.getCurrency(), products);
      startActivityForResult(intent, REQUEST_PRODUCTS);
    } else if (view.getId() == R.id.fabCategory) {
      fabMenu.collapse();
      ArrayList<StoreCategory> categories =
          discount.getApplicableTo() != null ? discount.getApplicableTo().getCategories() : null;
      Intent intent =
          MerchantStoreCategoryActivity.createInstance(getActivity(), storeId, categories, false);
      startActivityForResult(intent, REQUEST_CATEGORIES);
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CATEGORIES && resultCode == Activity.RESULT_OK) {
      // The returned list replaces the current categories instead of being merged, and it also
      // turns store-wide off; a null list changes nothing.
      ArrayList<StoreCategory> categories = data.getParcelableArrayListExtra("categories");
      if (categories != null) {
        if (discount.getApplicableTo() == null) {
          discount.setApplicableTo(new DiscountApplicable());
        }
        discount.getApplicableTo().setCategories(categories);
        discount.setStorewide(false);
        resetView();
      }
    } else if (requestCode == REQUEST_PRODUCTS && resultCode == Activity.RESULT_OK) {
      // Products come back under the "PRODUCTS" key, unlike categories, which use "categories".
      ArrayList<Product> products = data.getParcelableArrayListExtra("PRODUCTS");
      if (products != null) {
        if (discount.getApplicableTo() == null) {
          discount.setApplicableTo(new DiscountApplicable());
        }
        discount.getApplicableTo().setProducts(products);
        discount.setStorewide(false);
        resetView();
      }
    }
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    storeId = getArguments().getString(STORE_ID);
    discount = getArguments().getParcelable(DISCOUNT);
    // The original is copied through Discount's copy constructor from the arguments each time the
    // fragment attaches.
    discountOriginal = new Discount(discount);

    // The listener is set only when the activity implements Listener; otherwise save and cancel
    // notify no one.
    if (activity instanceof DiscountApplicableFragment.Listener) {
      listener = (Listener) activity;
    }
  }

  @Override public void onDetach() {
    super.onDetach();
    // Cleared here so that a save or cancel after detaching reaches no activity.
    listener = null;
  }

  /**
   * Both arguments are read back in onAttach.
   */
  public static DiscountApplicableFragment newInstance(String storeId, Discount discount) {
    DiscountApplicableFragment fragment = new DiscountApplicableFragment();
    Bundle args = new Bundle();
    args.putString(STORE_ID, storeId);
    args.putParcelable(DISCOUNT, discount);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The discount and its original are read back in onCreateView.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(STORE_ID, storeId);
    outState.putParcelable(DISCOUNT, discount);
    outState.putParcelable(DISCOUNT_ORIGINAL, discountOriginal);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    menuInflater.inflate(R.menu.save, menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // Save and home both consume the item; any other item goes to the base class.
    if (item.getItemId() == R.id.action_save) {
      save();
    } else if (item.getItemId() == android.R.id.home) {
      cancelEdit();
    } else {
      result = super.onOptionsItemSelected(item);
      return result;
    }
    result = true;
    return result;
  }

  private void save() {
    // A store-wide discount is saved with no applicableTo, so any earlier picked products or
    // categories are dropped.
    if (discount.isStoreWide()) discount.setApplicableTo(null);
    if (listener != null) listener.onSave(discount);
  }

  public void cancelEdit() {
    // While the floating menu is open, the first cancel only closes it; the next one reaches the
    // listener.
    if (fabMenu.isExpanded()) {
      fabMenu.collapse();
    } else if (listener != null) {
      listener.onCancel(discount, discountOriginal);
    }
  }

  /**
   * Implemented by the hosting activity; onCancel receives both the edited discount and the
   * snapshot taken on attach.
   */
  public interface Listener {
    void onSave(Discount discount);

    void onCancel(Discount discount, Discount discountOriginal);
  }
}
