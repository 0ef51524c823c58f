/*
 * Shows a wizard step where the user picks a promotion type (discount, product or image) by
 * swiping a pager of cards. onCreateView sizes the cards from the shorter screen side and builds
 * the type list. onResume selects the card for the step's type and requests the store's first
 * product. Between onStart and onStop an event-bus subscription puts that product's image on the
 * product card. Each page change writes the new type into the step and animates the title and
 * description, while short taps on the pager page sideways or call requestGoNext and updateOffset
 * fades the unselected cards.
 */
package com.elletor.android.inbox.ui.fragment.wizard;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.WebViewActivity;
import com.elletor.android.api.BusProvider;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.api.event.FirstProductEvent;
import com.elletor.android.inbox.model.wizard.TypeSelectStep;
import com.elletor.android.inbox.ui.view.HeaderView;
import com.elletor.android.inbox.ui.view.PromotionCardTypeView;
import com.elletor.android.inbox.ui.view.TouchConsumingViewPager;
import com.elletor.android.inbox.ui.view.WizardDotsIndicator;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Product;
import com.elletor.android.ui.wizard.AbstractWizardFragment;
import com.elletor.android.util.UiUtil;

public class WizardSegmentTypeFragment extends AbstractWizardFragment<TypeSelectStep> implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener {
  /**
   * Bundle key for firstProduct, so a recreated fragment keeps it and loadFirstProduct does not
   * request it again.
   */
  private static final String FIRST_PRODUCT = "FIRST_PRODUCT";

  /**
   * Negative factor, so pages overlap and neighbouring cards peek in: a 1080 px shorter side in
   * portrait gives horizontalMargin 216 and page margin (int)(216 * -1.8) = -388.
   */
  private static final float PAGE_MARGIN = -1.8f;
  private static final float ITEM_MARGIN = 0.2f;
  private static final float ITEM_MARGIN_LANDSCAPE = 0.5f;
  /**
   * Fractions of the shorter screen side: at 1080 px the image is 432 px wide and 432 / 1.5 = 288
   * px high.
   */
  private static final float ITEM_IMAGE_WIDTH = 0.4f;
  private static final float ITEM_IMAGE_RATIO = 1.5f;
  /**
   * Unselected alpha is max(1 - offset * 8, 0), so those cards are fully transparent once the
   * offset reaches 0.125.
   */
  private static final float POSITION_OFFSET_FADE_OUT_FACTOR = 8.0f;

  private TouchConsumingViewPager viewPager;
  /**
   * Page shown before the latest selection; updateDescription compares against it to choose the
   * slide direction.
   */
  private int previousPage;

  private TextView txtTypeTitle;
  private TextView txtTypeDescription;
  private int horizontalMargin;

  private int imageWidth;
  private int imageHeight;

  private TypeData[] typeDatas;

  private String storeName;
  private String storeLogotypeUrl;
  private boolean isLandscape;

  /**
   * Set on ACTION_DOWN and forced to -1 by any page scroll, so a drag never passes the tap-timeout
   * check.
   */
  private long touchTimeStamp;
  /**
   * Changed only through updateOffset; the onPageScrolled parameter of the same name shadows this
   * field and does not set it.
   */
  private float positionOffset;
  private Product firstProduct;

  public static WizardSegmentTypeFragment newInstance(TypeSelectStep step) {
    WizardSegmentTypeFragment fragment = new WizardSegmentTypeFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable("STEP", step);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A restored product lets instantiateItem show its image at once.
    if (savedInstanceState != null) {
      firstProduct = savedInstanceState.getParcelable(FIRST_PRODUCT);
    }

    View root = inflater.inflate(R.layout.fragment_wizard_segment_type, container, false);

    // Layout
    HeaderView headerView = (HeaderView) root.findViewById(R.id.headerView);
    View btnLearnMore = root.findViewById(R.id.btnLearnMore);
    btnLearnMore.setOnClickListener(this);

    Point screenSize = UiUtil.getScreenSize(inflater.getContext());
    // Landscape is judged by width versus height, while all sizes use the shorter side so cards
    // keep the same size in both orientations.
    isLandscape = screenSize.x > screenSize.y;

    final int screenWidth = Math.min(screenSize.x, screenSize.y);

    // Data
    typeDatas = new TypeData[]{
        new TypeData("DISCOUNT", getString(R.string.discount), getString(R.string.inbox_segment_type_discount_description), R.drawable.ic_discount_green, R.color.inbox_discount_sub, 255),
        new TypeData("PRODUCT", getString(R.string.inbox_product), getString(R.string.inbox_segment_type_product_description), R.drawable.ic_product, R.color.grey_bg, 120),
        new TypeData("IMAGE", getString(R.string.inbox_image), getString(R.string.inbox_segment_type_image_description), R.drawable.ic_camera_alt_black_24dp, R.color.grey_bg, 120),
    };

    // The store may be missing, and then the cards get a null name and logo.
    PrivateStore store = UserManager.getInstance().getPrivateStore(getStep().getStoreId());


    storeName = store != null ? store.getName() : null;
    storeLogotypeUrl = store != null ? store.getLogoUrl(435) : null;

    horizontalMargin = (int) (screenWidth * (isLandscape ? ITEM_MARGIN_LANDSCAPE : ITEM_MARGIN));
    imageWidth = (int) (screenWidth * ITEM_IMAGE_WIDTH);
    imageHeight = (int) (imageWidth / ITEM_IMAGE_RATIO);

    viewPager = (TouchConsumingViewPager) root.findViewById(R.id.pager);
    viewPager.addOnPageChangeListener(this);
    // Touches go to handleViewPagerTouchEvent to detect taps.
    viewPager.setOnTouchListener(this);

    viewPager.setPageMargin((int) (horizontalMargin * PAGE_MARGIN));

    // With three types, a limit of 3 keeps every card attached, so findViewWithTag can reach each
    // one.
    viewPager.setOffscreenPageLimit(3);
    viewPager.setAdapter(new Adapter());

    WizardDotsIndicator dotsIndicator = (WizardDotsIndicator) root.findViewById(R.id.dotsIndicator);
    dotsIndicator.setupWithViewPager(viewPager);

    txtTypeTitle = (TextView) root.findViewById(R.id.txtTypeTitle);
    txtTypeDescription = (TextView) root.findViewById(R.id.txtTypeDescription);

    // Landscape drops the header and the learn-more button to leave room for the cards.
    if (isLandscape) {
      headerView.setVisibility(View.GONE);
      btnLearnMore.setVisibility(View.GONE);
    } else {
      headerView.setText(getString(R.string.inbox_segment_select_type));
      headerView.setDividerVisible(false);
    }

    return root;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registration lasts from onStart to onStop, so FirstProductEvent is delivered only while the
    // fragment is started.
    BusProvider.getInstance().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    BusProvider.getInstance().unregister(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(FIRST_PRODUCT, firstProduct);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Select the initial card first, then request the product whose image goes on the PRODUCT
    // card.
    initialSetFirstItemSelected();
    loadFirstProduct();
  }

  private void loadFirstProduct() {
    // Requests only when no product is held yet and an activity is attached; the result arrives
    // through onFirstProductEvent.
    if (firstProduct == null && getActivity() != null) {
      InboxManager.getInstance().getPromotionProduct(getActivity(), getStep().getStoreId());
    }
  }

  @Subscribe
  public void onFirstProductEvent(FirstProductEvent event) {
    // Ignores results for other stores.
    if (!TextUtils.equals(event.getStoreId(), getStep().getStoreId())) {
      return;
    }

    if (event.isSuccess() && event.hasProduct()) {
      firstProduct = event.getProduct();
      if (firstProduct.hasImageUrl()) {
        // findViewWithTag matches through TypeData.equals on the type string. If the card is not
        // built yet, instantiateItem applies firstProduct later.
        View productView = viewPager.findViewWithTag(getTypeData("PRODUCT"));
        if (productView != null && productView instanceof PromotionCardTypeView) {
          ((PromotionCardTypeView) productView).setImageUrl(firstProduct.getFirstImageUrl(435), R.drawable.ic_product);
        }
      }
    }
  }

  private TypeData getTypeData(String type) {
    for (TypeData data : typeDatas) {
      if (TextUtils.equals(type, data.type)) {
        return data;
      }
    }
    return null;
  }

  /**
   * A step with no type gets the first type, DISCOUNT, stored before its index is looked up.
   */
  private void initialSetFirstItemSelected() {
    final TypeSelectStep step = getStep();
    if (step.getType() == null) {
      updateSelectedType(0);
    }

    int index = getIndexOfTypeData(step.getType());

    setInitialTypeIndex(index);
  }

  private void setInitialTypeIndex(int index) {
    // Setting previousPage to the target before updateDescription makes the initial text swap run
    // with zero duration.
    previousPage = index;
    setViewPagerItem(index, false);
    updateSelectedAppearance(index, false);
  }

  private int getIndexOfTypeData(String type) {
    for (int i = 0; i < typeDatas.length; i++) {
      if (TextUtils.equals(typeDatas[i].type, type)) {
        return i;
      }
    }
    return -1;
  }

  private void setViewPagerItem(int item, boolean smooth) {
    // ViewPager clamps out-of-range items, so a left tap on the first card leaves it in place.
    if (viewPager.getCurrentItem() != item) {
      viewPager.setCurrentItem(item, smooth);
    }
  }

  public boolean isSelected(int index) {
    TypeData typeData = typeDatas[index];
    return TextUtils.equals(getStep().getType(), typeData.type);
  }

  private void updateSelectedType(int index) {
    // Writes and notifies only on a real change, so reselecting the same card sends no extra
    // notification.
    if (!isSelected(index)) {
      getStep().setType(typeDatas[index].type);
      notifyStepDataChanged();
    }
  }

  private void updateSelectedAppearance(int index, boolean animated) {
    updateDescription(index, animated);
    updateItemBorders(index);
  }

  private void updateItemBorders(int selectedIndex) {
    // Example: offset 0.05 gives alpha 1 - 0.4 = 0.6, and any offset of 0.125 or more gives 0.
    float unselectedAlpha = Math.max(1f - positionOffset * POSITION_OFFSET_FADE_OUT_FACTOR, 0.0f);
    for (int i = 0; i < typeDatas.length; i++) {
      View view = viewPager.findViewWithTag(typeDatas[i]);
      if (view != null && view instanceof PromotionCardTypeView) {
        boolean isSelected = (selectedIndex == i);
        PromotionCardTypeView promotionCardTypeView = (PromotionCardTypeView) view;
        promotionCardTypeView.updateItemBorder(isSelected);
        // At offset 0 every card is fully opaque and only the border marks the selection.
        if (!isSelected && positionOffset > 0) {
          view.setAlpha(unselectedAlpha);
        } else {
          view.setAlpha(1f);
        }
      }
    }
  }

  private void updateDescription(int position, boolean animated) {
    final TypeData typeData = typeDatas[position];
    // The page margin is negative, so with a margin of -388 moving forward gives -1 * -15.52 =
    // +15.52 px.
    final float transX = (position > previousPage ? -1f : 1f) * (float) (viewPager.getPageMargin() * 0.04);

    final View parent = ((View) txtTypeTitle.getParent());

    // Animated: fade out in 100 ms, swap text, fade back in over 250 ms. Otherwise both steps take
    // 0 ms.
    final long duration = animated ? 100L : 0L;
    final long delayCorrection = animated ? 250L : 0L;

    // The text changes in the end action, while the block is invisible, and then slides back to
    // translationX 0.
    ViewCompat.animate(parent).alpha(0f).translationX(transX).setDuration(duration).withEndAction(new Runnable() {
      @Override
      public void run() {
        txtTypeTitle.setText(typeData.title);
        txtTypeDescription.setText(typeData.description);

        ViewCompat.animate(parent).alpha(1f).translationX(0f).setDuration(delayCorrection).start();
      }
    }).start();
  }

  private boolean handleViewPagerTouchEvent(MotionEvent event) {
    // A press counts as a tap only if it is released within the tap timeout and no page scroll
    // happened in between.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      touchTimeStamp = System.currentTimeMillis();
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      long timeDiff = System.currentTimeMillis() - touchTimeStamp;
      if (timeDiff < ViewConfiguration.getTapTimeout()) {
        touchTimeStamp = 0;

        float x = event.getX();
        // Integer division: a margin of 216 gives 108. x < 108 pages left, x > width - 108 pages
        // right, and 216 < x < width - 216 goes next. The bands between fall through to false.
        float touchMargin = horizontalMargin / 2;

        if (x < touchMargin) {
          setViewPagerItem(viewPager.getCurrentItem() - 1, true);
          // left
        } else if (x > viewPager.getWidth() - touchMargin) {
          setViewPagerItem(viewPager.getCurrentItem() + 1, true);
          // right
        } else if (x > horizontalMargin && x < viewPager.getWidth() - horizontalMargin) {
          requestGoNext();
          // center
        } else {
          // Not consumed, so ViewPager still handles the event.
          return false;
        }
        return true;
      }
    }
    return false;
  }

  // OnPageChangeListener / OnTouchListener

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Marks the gesture as a scroll so its release is not taken as a tap.
    touchTimeStamp = -1;
  }

  @Override
  public void onPageSelected(int position) {
    // The type is stored before the appearance update, and previousPage changes only afterwards,
    // so updateDescription compares against the old page.
    updateSelectedType(position);
    updateSelectedAppearance(position, true);
    previousPage = position;
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (v == viewPager) {
      return handleViewPagerTouchEvent(event);
    } else {
      return false;
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btnLearnMore) {
      // The button's label becomes the WebView title.
      CharSequence title = ((Button) v).getText();
      startActivity(WebViewActivity.createInstance(getActivity(), "https://docs.example/get-started-with-talk-promotions", String.valueOf(title)));
    }
  }

  /**
   * Fades unselected cards by the given offset; returns early while the step is null.
   */
  public void updateOffset(float positionOffset) {
    if (getStep() == null) {
      return;
    }
    this.positionOffset = positionOffset;
    int selectedIndex = getIndexOfTypeData(getStep().getType());
    updateItemBorders(selectedIndex);
  }

  private class Adapter extends PagerAdapter {

    @Override
    public int getCount() {
      // Zero pages until onCreateView has built typeDatas.
      return typeDatas != null ? typeDatas.length : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      // Each page object is the card view itself, as returned by instantiateItem.
      return view == o;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
      TypeData typeData = typeDatas[position];

      PromotionCardTypeView view = new PromotionCardTypeView(container.getContext());
      // The tag is the TypeData that findViewWithTag lookups match.
      view.setTag(typeData);
      view.setHorizontalMargins(horizontalMargin);
      view.updateItemBorder(isSelected(position));
      view.setContentSize(imageWidth, imageHeight);
      view.setupImageView(typeData.backgroundColor, typeData.iconResource, typeData.iconAlpha);

      // Only the product card gets bottom dashes and the first product's image.
      if ("PRODUCT".equals(typeData.type)) {
        view.showBottomDashes();

        if (firstProduct != null && firstProduct.hasImageUrl()) {
          view.setImageUrl(firstProduct.getFirstImageUrl(435), R.drawable.ic_product);
        }
      }

      // Landscape cards show no title or dashes; portrait cards show the store name and logo.
      if (isLandscape) {
        view.hideTitle();
        view.hideDashes();
      } else {
        view.setupStore(storeName, storeLogotypeUrl);
      }

      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }
  }

  /**
   * Equality and hash depend only on type, so a rebuilt TypeData with the same type still matches
   * a card's tag.
   */
  private class TypeData {
    String type;
    String title;
    String description;
    int iconResource;
    int backgroundColor;
    int iconAlpha;

    public TypeData(String type, String title, String description, int iconResource, int backgroundColor, int iconAlpha) {
      this.type = type;
      this.title = title;
      this.description = description;
      this.iconResource = iconResource;
      this.backgroundColor = backgroundColor;
      this.iconAlpha = iconAlpha;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TypeData typeData = (TypeData) o;

      // True when both types are null or both are equal strings.
      return !(type != null ? !type.equals(typeData.type) : typeData.type != null);

    }

    @Override
    public int hashCode() {
      // Matches equals: equal types give equal hashes, and a null type gives 0.
      return type != null ? type.hashCode() : 0;
    }
  }


}
