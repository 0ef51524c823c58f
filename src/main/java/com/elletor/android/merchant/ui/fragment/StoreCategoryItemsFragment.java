/*
 * Shows a store's categories as a checkable list, where the merchant picks a set of categories and
 * can add, rename, delete, reorder and expand or collapse them. The picked set lives in the
 * checked map, keyed by category id. It is seeded from the fragment arguments and handed to the
 * host activity's Listener on back press and on each deletion. Categories are read from
 * CacheHelper or requested through MerchantStoreManager. Server results come back as Otto bus
 * events, which reach this fragment only between onResume and onPause. The adapter draws every row
 * from the shared fields categories, checked, states and currentDragging.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.StoreCategoryOrderEvent;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.api.event.CategoriesEvent;
import com.elletor.android.merchant.api.event.CategoryAddEvent;
import com.elletor.android.merchant.api.event.CategoryDeleteEvent;
import com.elletor.android.merchant.api.event.CategoryUpdateEvent;
import com.elletor.android.merchant.manager.CacheHelper;
import com.elletor.android.merchant.ui.listener.RecyclerViewDragDropListener;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.ui.adapter.StableIdAdapter;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.fragment.ElletorEditTextDialogFragment;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.AnimUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"ConstantConditions", "UnusedDeclaration"})
public class StoreCategoryItemsFragment extends Fragment {
  private static final String STORE_ID = "STORE_ID";
  // Dialog id for a new root category; the bus handler matches it exactly.
  private static final String CATEGORY_EVENT_NEW = "category_event_new";
  // Prefix of the dialog id for a new subcategory; the parent id is appended to it, so the handler
  // matches with startsWith.
  private static final String CATEGORY_EVENT_NEW_SUB = "category_event_new_sub";
  private static final String CATEGORIES = "CATEGORIES";
  private static final String CHECK_PARENT = "check_parent";

  private String storeId;
  private RecyclerView recyclerView;
  private SwipeRefreshLayout swipeRefreshLayout;
  // Only used in onAttach to seed the checked map.
  private ArrayList<StoreCategory> original;
  private CategoryAdapter categoryAdapter;

  private ElletorProgressDialog progressDialog;

  // Ids of the checked categories. It is seeded in onAttach, edited by the checkboxes and passed
  // to the Listener.
  private HashMap<String, StoreCategory> checked = new HashMap<>();
  // Open or closed state of each parent group, keyed by id. An id with no entry counts as closed.
  private HashMap<String, CategoryState> states = new HashMap<>();
  private Listener listener;
  private ElletorTextView emptyView;
  // The sorted rows shown by the adapter. It stays null until the first load, so the adapter shows
  // nothing at all until then.
  private ArrayList<StoreCategory> categories;
  // Adapter index of the row being dragged, or -1 when no drag is in progress. Binding makes that
  // row invisible and hides the footer's bottom edge.
  private int currentDragging = -1;
  // When true, checking a subcategory also checks its parent, and unchecking a parent unchecks its
  // children.
  private boolean checkParent;
  private RecyclerViewDragDropListener dragDropListener;

  public static StoreCategoryItemsFragment newInstance(String storeId, ArrayList<StoreCategory> categories, boolean checkParent) {
    StoreCategoryItemsFragment fragment = new StoreCategoryItemsFragment();
    Bundle args = new Bundle();
    args.putString(STORE_ID, storeId);
    args.putParcelableArrayList(CATEGORIES, categories);
    args.putBoolean(CHECK_PARENT, checkParent);
    fragment.setArguments(args);
    return(fragment);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Runs on every attach. Putting the same ids into checked again is harmless because the map
    // replaces entries with equal keys.
    storeId = getArguments().getString(STORE_ID);
    // Used for initial checking
    original = getArguments().getParcelableArrayList(CATEGORIES);
    checkParent = getArguments().getBoolean(CHECK_PARENT, false);

    if (original != null) {
      for (StoreCategory storeCategory : original) {
        checked.put(storeCategory.getId(), storeCategory);
      }
    }

    // The Listener is optional. Every call to it is guarded by a null check.
    if (activity instanceof Listener) {
      listener = (Listener) activity;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    listener = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Context context = inflater.getContext();
    final View view = inflater.inflate(R.layout.fragment_store_categories, container, false);

    view.findViewById(R.id.btnAdd).setOnClickListener(
        new View.OnClickListener() {
          @Override public void onClick(View v) {
            showAddNewRootCategory();
          }
        }
    );

    swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

    // Configure the refreshing colors
    swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.darker_yellow));
    // A pull-to-refresh always goes to the server and skips the cache.
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadCategories(true);
      }
    });

    view.findViewById(R.id.spinner).setVisibility(View.GONE);
    emptyView = (ElletorTextView) view.findViewById(R.id.txtEmpty);

    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    recyclerView.setLayoutManager(layoutManager);
    categoryAdapter = new CategoryAdapter();
    recyclerView.setAdapter(categoryAdapter);

    // The drag callbacks work on currentDragging instead of the positions the listener passes in.
    // This is because swaps and subcategory regrouping move the dragged row between callbacks.
    dragDropListener = new RecyclerViewDragDropListener(recyclerView, (ViewGroup) view.findViewById(R.id.viewParent)) {
      // Id of the dragged category. It is kept so the row can be found again after its index
      // changes.
      private String id;
      private int startPosition;

      @Override
      protected void onShouldSwap(RecyclerView recyclerView, int startPosition, int endPosition) {
        // Example with rows B(0), b1(1), A(2), where b1 is B's child and A is dragged to 0. A and
        // B are both roots, so they swap, giving A, b1, B. currentDragging becomes 0. B now sits
        // at old index 2, so its child b1 is moved behind it, giving A, B, b1, and A is looked up
        // again at 0.
        if (canSwap(currentDragging, endPosition)) {
          Collections.swap(categories, currentDragging, endPosition);
          categoryAdapter.notifyDataSetChanged();

          // What's been moved
          int old = currentDragging;
          currentDragging = endPosition;

          // Check if this was a parent category, and move subcategories if needed
          if (checkIfSubcategoriesShouldMove(old)) {
            // A StoreCategory carrying only the dragged id is passed to indexOf to find where the
            // dragged row ended up.
            StoreCategory category = new StoreCategory();
            category.setId(id);
            currentDragging = categories.indexOf(category);
          }

          if (startPosition == 0 && endPosition == 1){
            recyclerView.scrollToPosition(0);
          }
        }
      }

      @Override
      protected void onStart(int startPosition) {
        this.startPosition = startPosition;
        this.id = categories.get(startPosition).getId();

        swipeRefreshLayout.setEnabled(false);
        currentDragging = startPosition;
        states.remove(id);
        categoryAdapter.notifyDataSetChanged();
      }

      @Override
      protected void onDrop(int position) {
        if (startPosition != position){
          setupLoadedCategories(categories);
          updateDraggedCategory(id);
        } else {
          categoryAdapter.notifyDataSetChanged();
        }
        swipeRefreshLayout.setEnabled(true);
        currentDragging = -1;
        id = null;
      }

      @Override
      protected View getHoverViewForChild(View child) {
        Bitmap bm = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas cn = new Canvas(bm);
        child.draw(cn);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bm.getWidth(), bm.getHeight());

        final ImageView imageView = new ImageView(child.getContext());
        imageView.setLayoutParams(lp);
        imageView.setImageBitmap(bm);
        imageView.setBackgroundColor(Color.WHITE);

        imageView.post(new Runnable() {
          @Override public void run() {
            Animation anim = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.product_sort);
            anim.setFillAfter(true);
            imageView.startAnimation(anim);
          }
        });

        return imageView;
      }
    };
    recyclerView.addOnItemTouchListener(dragDropListener);

    return(view);
  }

  /**
   * If a parent category has subcategories this method will make
   * sure they are draged along with the parent.
   * Returns true if the category was moved with its children.
   */
  private boolean checkIfSubcategoriesShouldMove(int from) {
    // Only root categories (null parent id) can own subcategories.
    StoreCategory storeCategory = categories.get(from);
    if (storeCategory.getParentId() == null) {
      ArrayList<StoreCategory> subCategories = new ArrayList<>();
      for (int i = 0; i < categories.size(); i++) {
        StoreCategory subCategory = categories.get(i);
        if (storeCategory.getId().equals(subCategory.getParentId())) {
          subCategories.add(subCategory);
        }
      }
      if (subCategories.size() > 0) {
        // The children are removed and inserted again right after their parent, so the group stays
        // contiguous. Example: A, b1, B becomes A, B, b1.
        categories.removeAll(subCategories);
        int newPosition = categories.indexOf(storeCategory);
        categories.addAll(newPosition+1, subCategories);
        // Children of a closed group are bound at zero height, so the extra redraw is only done
        // when the group is open.
        if (categoryIsOpen(storeCategory.getId())) {
          categoryAdapter.notifyDataSetChanged();
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Valid swap is swapping two rows that are in the same parent-group
   */
  private boolean canSwap(int from, int to) {
    // Index categories.size() is the footer row, so it can never be a swap target. With 4
    // categories, to = 4 returns false.
    if (to < categories.size() && from < categories.size()) {
      StoreCategory f = categories.get(from);
      StoreCategory t = categories.get(to);
      // A root never swaps with a subcategory, and subcategories swap only with siblings under the
      // same parent.
      if (
        // Both are parent categories
          (f.getParentId() == null && t.getParentId() == null) ||
              // Both are in the same parent index
              (f.getParentId() != null && f.getParentId().equals(t.getParentId()))) {
        return(true);
      }
    }
    return(false);
  }

  private void showAddNewRootCategory() {
    showAddNewRootCategory(null);
  }

  // fill prefills the dialog text. onCategoryAddEvent uses it to restore the typed title after a
  // failed add.
  private void showAddNewRootCategory(String fill) {
    ElletorEditTextDialogFragment addCategoryDialog = StoreCategoryDialogFragment.createInstance(
        CATEGORY_EVENT_NEW,
        getString(R.string.store_navigation_add_menu_item),
        fill
    );
    addCategoryDialog.show(getFragmentManager(), "ElletorEmailDialogFragment");
  }

  private void showEditCategory(StoreCategory storeCategory) {
    // The dialog id is the category id itself. The last branch of onCategoryDialogEvent treats any
    // other id as a category to rename.
    ElletorEditTextDialogFragment addCategoryDialog = StoreCategoryDialogFragment.createInstance(storeCategory.getId(), getString(R.string.store_navigation_rename), storeCategory.getTitle());
    addCategoryDialog.show(getFragmentManager(), "ElletorEmailDialogFragment");
  }

  private void showAddNewSubCategory(String parent) {
    showAddNewSubCategory(parent, null);
  }

  private void showAddNewSubCategory(String parent, String fill) {
    // Example: parent id "42" gives the dialog id "category_event_new_sub42".
    // onCategoryDialogEvent strips the prefix to get "42" back.
    ElletorEditTextDialogFragment addCategoryDialog = StoreCategoryDialogFragment.createInstance(CATEGORY_EVENT_NEW_SUB + parent, getString(R.string.store_navigation_add_new_submenu), fill);
    addCategoryDialog.show(getFragmentManager(), "ElletorEmailDialogFragment");
  }

  private void updateDraggedCategory(String id) {
    // Stores the dragged category's new index as its position, then sends the whole list.
    // onCategoryOrderEvent dismisses the progress dialog.
    StoreCategory storeCategory = getCategory(id);
    if (storeCategory != null) {
      int newPosition = categories.indexOf(storeCategory);
      storeCategory.setPosition(newPosition);
      showProgressDialog();
      MerchantStoreManager.getInstance().updateCategoryOrder(getActivity(), storeId, categories);
    }
  }

  @Subscribe
  public void onCategoryDialogEvent(final ElletorEditTextDialogFragment.Event event) {
    // Dispatches by dialog id: the exact new-root id, then the subcategory prefix, then any other
    // non-null id as a rename.
    if (CATEGORY_EVENT_NEW.equals(event.getId())) {
      StoreCategory category = new StoreCategory();
      category.setTitle(event.getValue());
      createNewStoreCategory(category);
    } else if (event.getId() != null && event.getId().startsWith(CATEGORY_EVENT_NEW_SUB)) {
      String parentId = event.getId().replace(CATEGORY_EVENT_NEW_SUB, "");
      StoreCategory category = new StoreCategory();
      category.setParentId(parentId);
      category.setTitle(event.getValue());
      createNewStoreCategory(category);
    } else if (event.getId() != null) {
      // The rename edits the matching cached category and sends it. onCategoryUpdatedEvent then
      // reloads the list.
      List<StoreCategory> categories = CacheHelper.getCachedCategories(storeId);
      for (StoreCategory storeCategory : categories) {
        if (event.getId().equals(storeCategory.getId())) {
          showProgressDialog();
          storeCategory.setTitle(event.getValue());
          MerchantStoreManager.getInstance().updateStoreCategory(getActivity(), storeId, storeCategory);
        }
      }
    }
  }

  @Subscribe
  public void onCategoryOrderEvent(StoreCategoryOrderEvent event) {
    // On failure a message is shown. On a conflict the list is also reloaded from the server,
    // which replaces the local order. On success the local order is kept as it is.
    dismissProgressDialog();
    if (!event.isSuccess()) {
      Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
      if (event.isConflict()) {
        loadCategories(true);
      }
    }
  }


  /**
   * Add category to the store
   */
  private void createNewStoreCategory(StoreCategory category) {
    // Puts the new category at the end by using the current row count as its position. If nothing
    // has loaded yet, the position is left unset.
    showProgressDialog();
    if (categories != null) {
      category.setPosition(categories.size());
    }
    MerchantStoreManager.getInstance().addStoreCategory(getActivity(), storeId, category.getParentId(), category);
  }

  @Subscribe
  public void onCategoryAddEvent(CategoryAddEvent event) {
    dismissProgressDialog();
    // A new subcategory's parent group is opened so the new child row is visible. The list is then
    // reloaded without forcing the network, so the cache is used when it has data.
    if (event.isSuccess()) {
      if (event.getStoreCategory().getParentId() != null) {
        StoreCategory parent = getCategory(event.getStoreCategory().getParentId());
        if (parent != null) {
          states.put(parent.getId(), new CategoryState(true));
          categoryAdapter.notifyDataSetChanged();
        }
      }
      checkIfEmpty();
      loadCategories(false);
    } else {
      // On failure the matching dialog is reopened with the title the user typed.
      if (event.getParentId() == null) {
        showAddNewRootCategory(event.getTitle());
      } else {
        showAddNewSubCategory(event.getParentId(), event.getTitle());
      }
      Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
    }
  }

  @Subscribe
  public void onCategoryDeleteEvent(CategoryDeleteEvent event) {
    dismissProgressDialog();
    if (event.isSuccess()) {
      // Rows are pruned locally when a list exists. Without a list, a normal load is done instead.
      // The empty check runs 400 ms later.
      if (categories != null) {
        cleanupCategoriesAfterCategoryWasRemoved(event.getCategoryId());
      } else {
        loadCategories(false);
      }
      recyclerView.postDelayed(new Runnable() {
        public void run() {
          checkIfEmpty();
        }
      }, 400);
    } else {
      Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
    }
  }

  /**
   * Cleans up the UI after the category was removed, without reloading the categories
   */
  private void cleanupCategoriesAfterCategoryWasRemoved(String removed) {
    // Removes the deleted category and all its children one row at a time, unchecking each one and
    // reporting it to the Listener. After each removal the scan starts again by recursion, because
    // removing a row shifts the indexes. Example: A, a1, a2, B with A removed: the passes remove
    // A, then a1, then a2, and a final pass finds nothing.
    for (int i = 0; i < categories.size(); i++) {
      StoreCategory storeCategory = categories.get(i);
      if (storeCategory.getId().equals(removed) || (storeCategory.getParentId() != null && storeCategory.getParentId().equals(removed))) {
        categories.remove(i);
        categoryAdapter.notifyDataSetChanged();
        checked.remove(storeCategory.getId());
        if (listener != null) {
          listener.onCategoryDeleted(storeCategory.getId(), checked);
        }
        // Repeat until everything is clean
        cleanupCategoriesAfterCategoryWasRemoved(removed);
        break;
      }
    }
  }

  @Subscribe
  public void onCategoryUpdatedEvent(CategoryUpdateEvent event) {
    dismissProgressDialog();
    if (event.isSuccess()) {
      loadCategories(false);
    } else {
      Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
    }
  }

  private void showProgressDialog() {
    // A new dialog is created only when none is showing, so repeated calls do not stack dialogs.
    if (progressDialog == null || !progressDialog.isShowing()) {
      dismissProgressDialog();
      progressDialog = ElletorProgressDialog.showLoading(getActivity(), getString(R.string.pending_action_save));
    }
  }

  private void dismissProgressDialog() {
    ElletorProgressDialog.safeDismissDialog(progressDialog);
    progressDialog = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering here and unregistering in onPause limits bus events to the resumed state.
    // Categories are loaded only the first time.
    BusProvider.getInstance().register(this);
    if (categories == null) {
      loadCategories(false);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    BusProvider.getInstance().unregister(this);
  }

  // Not a framework callback; the host has to call it. It hands the checked map to the Listener.
  public void onBackPressed() {
    if (listener != null) {
      listener.onSaveCategories(checked);
    }
  }

  private void loadCategories(boolean refreshing) {
    // A non-forced load is skipped while a refresh is already running. A forced load always
    // proceeds.
    if (refreshing || !swipeRefreshLayout.isRefreshing()) {
      emptyView.setVisibility(View.GONE);
      // Use the cache unless a full refresh was asked for
      List<StoreCategory> cached = CacheHelper.getCachedCategories(storeId);
      if (!refreshing && cached != null) {
        setupLoadedCategories(cached);
      } else {
        // The refresh indicator is turned on through a post to the layout's queue.
        // onCategoriesLoaded turns it off again.
        swipeRefreshLayout.post(new Runnable() {
          @Override
          public void run() {
            swipeRefreshLayout.setRefreshing(true);
          }
        });
        MerchantStoreManager.getInstance().getStoreCategories(getActivity(), storeId);
      }
    }
  }

  private void setupLoadedCategories(List<StoreCategory> list) {
    // An empty list keeps the current categories. In that case only the empty view is updated.
    if (list.size() > 0) {
      ArrayList<StoreCategory> old = null;
      if (categories != null) {
        old = new ArrayList<>();
        old.addAll(categories);
      }
      // sortCategories decides the row order. Drag drops and loads all go through it.
      categories = StoreCategory.sortCategories(list);
      categoryAdapter.notifyDataSetChanged();

    }
    checkIfEmpty();
  }

  private void checkIfEmpty() {
    if (categories != null && categories.size() > 0) {
      emptyView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.VISIBLE);
      emptyView.setText(R.string.merchant_store_has_no_categories);
    }
    categoryAdapter.notifyDataSetChanged();
  }

  @Subscribe
  public void onCategoriesLoaded(CategoriesEvent categoriesEvent) {
    // The indicator is stopped for both success and failure.
    swipeRefreshLayout.setRefreshing(false);
    if (categoriesEvent.isSuccess()) {
      setupLoadedCategories(categoriesEvent.getCategories());
    } else {
      emptyView.setVisibility(View.VISIBLE);
      emptyView.setText(R.string.error_something_went_wrong);
    }
  }

  private void checkedChanged(StoreCategory category, boolean isChecked) {
    // Example with checkParent true: checking a1 (parent A) adds both a1 and A. Unchecking A then
    // removes A and a1. With checkParent false, only the tapped id changes.
    if (isChecked) {
      checked.put(category.getId(), category);
      // Check parent if set
      if (checkParent && category.getParentId() != null) {
        StoreCategory parent = getCategory(category.getParentId());
        if (parent != null) {
          checked.put(parent.getId(), parent);
        }
      }
    } else {
      checked.remove(category.getId());
      if (checkParent) {
        // Uncheck all children if checkParent is set, but don't do this otherwise
        for (int i = 0; i < categories.size(); i++) {
          StoreCategory storeCategory = categories.get(i);
          if (category.getId().equals(storeCategory.getParentId())) {
            checked.remove(storeCategory.getId());
          }
        }
      }
    }
    categoryAdapter.notifyDataSetChanged();
  }

  private StoreCategory getCategory(String categoryId) {
    // Linear scan by id that returns null when no row has that id. categories must already be
    // loaded.
    for (StoreCategory category : categories) {
      if (categoryId.equals(category.getId())) {
        return (category);
      }
    }
    return (null);
  }

  private boolean isChecked(StoreCategory category) {
    return (checked.containsKey(category.getId()));
  }

  private boolean categoryHasChildren(StoreCategory category) {
    // Only roots are checked for children, so a subcategory never shows an expand arrow.
    if (category.getParentId() == null) {
      for (StoreCategory c : categories) {
        if (category.getId().equals(c.getParentId())) {
          return(true);
        }
      }
    }
    return(false);
  }

  private void toggleCategoryOpen(String id) {
    // Flips the open state. A missing entry counts as closed, so the first toggle opens the group.
    states.put(id, new CategoryState(!categoryIsOpen(id)));
    categoryAdapter.notifyDataSetChanged();
  }

  private boolean categoryIsOpen(String id) {
    return (states.containsKey(id) && states.get(id).isOpen);
  }

  // Has one row more than there are categories. The extra last row is a footer that shows only the
  // card's bottom edge.
  class CategoryAdapter extends StableIdAdapter<CategoryViewHolder> {
    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_row_category, viewGroup, false);
      return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder categoryViewHolder, int position) {
      if (position < categories.size()) {
        final StoreCategory category = categories.get(position);
        boolean isChecked = isChecked(category);
        categoryViewHolder.textView.setText(category.getTitle());
        categoryViewHolder.textView.setTextColor(getResources().getColor(isChecked ? R.color.black : R.color.grey_medium));
        // Tapping the title toggles the row's checkbox, which is stored as the title's tag.
        categoryViewHolder.textView.setTag(categoryViewHolder.checkBox);
        categoryViewHolder.textView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v.getTag();
            checkBox.toggle();
          }
        });

        categoryViewHolder.checkBox.setTag(category);
        // The old listener is removed before setChecked. Otherwise restoring a recycled row's
        // state would fire checkedChanged for the wrong category.
        categoryViewHolder.checkBox.setOnCheckedChangeListener(null);
        categoryViewHolder.checkBox.setChecked(isChecked);
        categoryViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            StoreCategory storeCategory = (StoreCategory) buttonView.getTag();
            checkedChanged(storeCategory, isChecked);
          }
        });

        if (categoryIsOpen(category.getId())) {
          categoryViewHolder.expand.setImageResource(R.drawable.ic_expand_less_grey600_24dp);
        } else {
          categoryViewHolder.expand.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
        }

        // Only rows that have children get the expand arrow and a click handler on the top area.
        if (categoryHasChildren(category)) {
          categoryViewHolder.expand.setVisibility(View.VISIBLE);
          categoryViewHolder.top.setTag(category.getId());
          categoryViewHolder.top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              toggleCategoryOpen((String) v.getTag());
            }
          });
          categoryViewHolder.top.setEnabled(true);
        } else {
          categoryViewHolder.expand.setVisibility(View.GONE);
          categoryViewHolder.top.setOnClickListener(null);
        }

        final ViewGroup.LayoutParams layoutParams = categoryViewHolder.itemView.getLayoutParams();
        // Children of closed groups are hidden by setting their height to zero. On a holder's
        // first such bind the height is set directly, and on later binds it is animated.
        if (category.getParentId() == null || categoryIsOpen(category.getParentId())) {
          layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
          // Animate closing
          if (categoryViewHolder.triggerAnimation) {
            AnimUtil.animateHeight(categoryViewHolder.itemView, 0, null);
          } else {
            layoutParams.height = 0;
            categoryViewHolder.triggerAnimation = true;
          }
        }

        // Subcategories are indented by category_sub_margin_left and drop the card's top edge, so
        // a group looks like one card.
        int margin = 0;
        if (category.getParentId() != null) {
          margin = (int) getResources().getDimension(R.dimen.category_sub_margin_left);
          categoryViewHolder.cardTop.setVisibility(View.GONE);
        } else {
          categoryViewHolder.cardTop.setVisibility(View.VISIBLE);
        }
        ((RelativeLayout.LayoutParams) categoryViewHolder.checkBox.getLayoutParams()).leftMargin = margin;
        categoryViewHolder.itemView.setLayoutParams(layoutParams);

        // Ellipsis click
        categoryViewHolder.more.setTag(category.getId());
        categoryViewHolder.more.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final String id = (String) v.getTag();
            View parent = (View) v.getParent();
            // The popup is anchored to popMenuAnchor inside the row that holds the tapped button.
            PopupMenu popup = new PopupMenu(getActivity(), parent.findViewById(R.id.popMenuAnchor));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_remove) {
                  popupMenuRemove(id);
                } else if (item.getItemId() == R.id.action_rename) {
                  popupMenuRename(id);
                } else if (item.getItemId() == R.id.action_add_sub) {
                  showAddNewSubCategory(id);
                }
                return true;
              }
            });
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup_category, popup.getMenu());

            // Don't allow adding sub sub categories
            StoreCategory cat = getCategory(id);
            if (cat != null && cat.getParentId() != null) {
              popup.getMenu().removeItem(R.id.action_add_sub);
            }

            popup.show();


          }
        });

        // Category rows show their content and hide the card bottom. The footer branch below does
        // the reverse.
        categoryViewHolder.content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        categoryViewHolder.bottom.setVisibility(View.GONE);

        categoryViewHolder.top.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            // A long press on the top area starts the drag through the shared drag listener.
            dragDropListener.startDrag(categoryViewHolder.itemView);
            return true;
          }
        });

        // Hide object while moving it
        if (position == currentDragging) {
          categoryViewHolder.itemView.setVisibility(View.INVISIBLE);
        } else {
          categoryViewHolder.itemView.setVisibility(View.VISIBLE);
        }

      } else {
        // Footer row: content height is zero and only the bottom edge is shown.
        categoryViewHolder.content.getLayoutParams().height = 0;
        categoryViewHolder.bottom.setVisibility(View.VISIBLE);

        // Do not show rounded bottom edges if drag and drop
        if (currentDragging != -1) {
          categoryViewHolder.bottom.setVisibility(View.GONE);
        }

      }
    }

    @Override
    public int getItemCount() {
      // Returns 0 before the first load, so no footer is shown without data.
      return categories != null ? categories.size() + 1 : 0;
    }

    @Override
    public String getId(int i) {
      // The footer row's id is the empty string.
      return categories != null && i < categories.size() ? categories.get(i).getId() : "";
    }
  }


  private void popupMenuRemove(String categoryId) {
    // The result arrives in onCategoryDeleteEvent, which dismisses the dialog.
    showProgressDialog();
    MerchantStoreManager.getInstance().deleteCategory(getActivity(), storeId, categoryId);
  }

  private void popupMenuRename(String categoryId) {
    // Looks the category up in the cache instead of in the shown rows and opens the rename dialog
    // for the first match.
    List<StoreCategory> categories = CacheHelper.getCachedCategories(storeId);
    for (StoreCategory category : categories) {
      if (categoryId.equals(category.getId())) {
        showEditCategory(category);
        break;
      }
    }
  }

  // Holds the open flag of one parent group in the states map.
  private class CategoryState {
    public CategoryState(boolean open) {
      isOpen = open;
    }

    private boolean isOpen = false;
  }

  static class CategoryViewHolder extends RecyclerView.ViewHolder {
    /**
     * False until the holder's first bind hides a child row. After that, later hides are animated.
     */
    boolean triggerAnimation = false;
    CheckBox checkBox;
    TextView textView;
    ImageView expand;
    LinearLayout top;
    ImageButton more;
    View content;
    View bottom;
    View cardTop;

    public CategoryViewHolder(View itemView) {
      super(itemView);
      checkBox = (CheckBox) (itemView.findViewById(R.id.checkBox));
      textView = (TextView) (itemView.findViewById(R.id.textView));
      expand = (ImageView) (itemView.findViewById(R.id.imgExpand));
      top = (LinearLayout) (itemView.findViewById(R.id.layoutTop));
      more = (ImageButton) (itemView.findViewById(R.id.btnMore));
      content = itemView.findViewById(R.id.content);
      bottom = itemView.findViewById(R.id.card_bottom);
      cardTop = itemView.findViewById(R.id.card_top);
    }
  }

  // Implemented by the host activity and picked up in onAttach.
  public interface Listener {
    public void onSaveCategories(HashMap<String, StoreCategory> categories);

    /**
     * Called once for each removed category id, with the updated checked map.
     */
    public void onCategoryDeleted(String id, HashMap<String, StoreCategory> checked);
  }
}
