/*
 * Runs the message composer for one inbox channel: a text field, a row of content-type buttons and
 * a bottom area below them that holds a ViewPager of pickers for images, products and discounts.
 * currentType records the active content. Button clicks, touches and page swipes go through
 * showSendContent or showSendContentText, which show or hide the keyboard, the text field and the
 * bottom area. Picker pages report what the user chose through setCheckedImages and setChecked,
 * and updateSendButton enables sending from that state. The host activity, when it implements
 * Listener, receives each posted message; it also supplies the root and keyboard heights that size
 * the bottom area. Drafts are saved per channel on pause and restored on resume, and the fragment
 * is on the event bus only while resumed.
 */
package com.elletor.android.inbox.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.rebound.Spring;
import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.api.event.ComposerEvent;
import com.elletor.android.inbox.ui.view.ExpandView;
import com.elletor.android.inbox.ui.view.SendContentButton;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.MerchantDiscountActivity;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Product;
import com.elletor.android.ui.fragment.SearchFragment;
import com.elletor.android.ui.picker.ImagePickerFragment;
import com.elletor.android.ui.widget.ElletorButton;
import com.elletor.android.ui.widget.ElletorEditText;
import com.elletor.android.util.AnimUtil;
import com.elletor.android.util.KeyboardUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@SuppressWarnings("deprecation")
public class ComposerFragment extends Fragment
    implements TextWatcher,
    View.OnClickListener,
    View.OnTouchListener,
    TextView.OnEditorActionListener,
    ElletorEditText.Listener,
    AnimUtil.SpringCallback {

  /**
   * Delegates with a null receiver name, so the discount page is created without one until
   * provideReceiverName is called.
   */
  public static ComposerFragment newInstance(String channelId, String senderType, String storeId) {
    return newInstance(channelId, senderType, storeId, null);
  }

  /**
   * All four values go into the arguments bundle rather than fields, so they survive re-creation;
   * onAttach reads them back.
   */
  public static ComposerFragment newInstance(String channelId, String senderType, String storeId,
      String receiverName) {
    ComposerFragment composerFragment = new ComposerFragment();
    Bundle args = new Bundle();
    args.putString(CHANNEL_ID, channelId);
    args.putString(SENDER_TYPE, senderType);
    args.putString(STORE_ID, storeId);
    args.putString(RECEIVER_NAME, receiverName);
    composerFragment.setArguments(args);
    return composerFragment;
  }

  /**
   * Implemented by the host activity. onAttach only picks it up when the activity implements it,
   * so every call site checks for null.
   */
  public interface Listener {
    void onPostTextMessage(String text);

    void onPostImageMessage(Uri imageUri);

    void onPostProductMessage(Product product);

    void onPostDiscountMessage(Discount discount);

    void onTextChanged(String text);
  }

  private static final String CHANNEL_ID = "CHANNEL_ID";
  private static final String SENDER_TYPE = "SENDER_TYPE";
  private static final String STORE_ID = "STORE_ID";
  private static final String RECEIVER_NAME = "RECEIVER_NAME";

  /**
   * Content-type codes. They are stored as button tags, read back in onClick, and used to index
   * the pager. NONE is set only by handleBackButton, so that no button shows as active.
   */
  private static final int NONE = 0;
  private static final int IMAGE = 1;
  private static final int TEXT = 2;
  private static final int PRODUCT = 3;
  private static final int DISCOUNT = 4;

  /**
   * The order of each array sets both the button order and the pager page order, because the
   * adapter's positions index this array.
   */
  private static final int[] SEND_CONTENT_TYPES_STORE =
      new int[] { TEXT, IMAGE, PRODUCT, DISCOUNT };
  private static final int[] SEND_CONTENT_TYPES_USER = new int[] { TEXT, IMAGE, PRODUCT };

  private ElletorEditText editText;
  /**
   * Holds the text field's height from just before it was collapsed, so it can animate back to it.
   * It starts as WRAP_CONTENT.
   */
  private int editTextHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
  private ElletorButton sendButton;
  private LinearLayout sendButtonsContainer;
  private FrameLayout bottomFragmentContainer;
  private ViewPager viewPager;
  private Listener listener;
  private int[] sendContentTypes;
  private int currentType = TEXT;
  private ArrayList<ImagePickerFragment.Item> checkedImages;
  private Product checkedProduct;
  private Discount checkedDiscount;
  private DiscountSearchFragment discountSearchFragment;

  private String channelId;
  private String senderType;
  private String storeId;
  private String receiverName;
  /**
   * Mixed into the discount page's item id by the adapter. Each change of receiver name yields a
   * new id and therefore a newly built discount page.
   */
  private int discountPageGeneration;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    setHasOptionsMenu(true);

    View rootView = inflater.inflate(R.layout.fragment_inbox_composer, container, false);

    // Fallback height for the bottom area until the host reports the measured keyboard height.
    keyboardHeight = (int) getResources().getDimension(R.dimen.keyboard_default_height);

    editText = (ElletorEditText) rootView.findViewById(R.id.editText);
    // Input beyond 2000 characters is dropped by the filter.
    editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });
    editText.setOnTouchListener(this);
    editText.setListener(this);
    editText.addTextChangedListener(this);
    editText.setOnEditorActionListener(this);

    sendButton = (ElletorButton) rootView.findViewById(R.id.btnSend);
    sendButton.setOnClickListener(this);

    bottomFragmentContainer = (FrameLayout) rootView.findViewById(R.id.bottomFragmentContainer);
    viewPager = (ViewPager) rootView.findViewById(R.id.pager);

    expandView = (ExpandView) rootView.findViewById(R.id.viewExpand);
    expandView.setOnClickListener(this);
    // Expanding is not offered in landscape, and handleBackButton also skips the expanded state
    // there.
    if (isLandscape()) {
      expandView.setVisibility(View.GONE);
    }

    sendButtonsContainer = (LinearLayout) rootView.findViewById(R.id.sendContentButtonsContainer);
    // Buttons must exist before updateContentTypeButtons walks the container's children.
    // senderType is already set, because onAttach runs before onCreateView.
    createSendButtons();
    updateContentTypeButtons();

    return rootView;
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Assumes the fragment was built through newInstance; without arguments, getArguments() is
    // null.
    channelId = getArguments().getString(CHANNEL_ID);
    senderType = getArguments().getString(SENDER_TYPE);
    storeId = getArguments().getString(STORE_ID);
    receiverName = getArguments().getString(RECEIVER_NAME);

    if (activity instanceof ComposerFragment.Listener) {
      listener = (Listener) activity;
    }
  }

  @Override public void onDetach() {
    super.onDetach();

    listener = null;
  }

  @Override public void onPause() {
    super.onPause();
    // Bus events are received only between onResume and onPause.
    BusProvider.getInstance().unregister(this);

    saveDraftMessage();
  }

  @Override public void onResume() {
    super.onResume();
    BusProvider.getInstance().register(this);

    loadDraftMessage();
    checkRestoreKeyboard();
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Request code 11 returns a Parcelable product under the extra "PRODUCT". It becomes the
    // selected product, and the send button is re-checked.
    if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
      checkedProduct = intent.getParcelableExtra("PRODUCT");
      updateSendButton();
    }

    // Code 200 is the request started in onComposerEvent. On success, the composer switches to the
    // discount page.
    if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
      showSendContent(DISCOUNT);
    }

    // Every result, including this fragment's own codes, is forwarded to each child page so the
    // pickers can handle their own requests.
    List<Fragment> fragments = getChildFragmentManager().getFragments();
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        fragment.onActivityResult(requestCode, resultCode, intent);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Permission results are forwarded the same way, for pickers that asked for permissions
    // themselves.
    List<Fragment> fragments = getChildFragmentManager().getFragments();
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  /**
   * Only events that carry a discount act. They open the discount screen with request code 200,
   * which onActivityResult answers.
   */
  @Subscribe public void onComposerEvent(ComposerEvent event) {
    if (event.getDiscount() != null) {
      Activity activity = getActivity();
      startActivityForResult(
          MerchantDiscountActivity.createInstance(activity, storeId, event.getDiscount()),
          200);
    }
  }

  // ======================== KEYBOARD ======================== //

  private int rootHeight;
  private int keyboardHeight;

  /**
   * Target height for the bottom area when it is expanded. It stays 0 until the host provides it.
   */
  public void provideRootHeight(int rootHeight) {
    this.rootHeight = rootHeight;
  }

  /**
   * Besides storing the height, this opens the bottom area to the new keyboard height.
   */
  public void provideKeyboardHeight(int keyboardHeight) {
    this.keyboardHeight = keyboardHeight;

    setBottomFragmentContainerVisibility(View.VISIBLE);
  }

  // ======================== END KEYBOARD ======================== //

  public void provideReceiverName(String receiverName) {
    // A new name gives the discount page a new id, so the pager creates it again with the name.
    if (!TextUtils.equals(this.receiverName, receiverName)) {
      discountPageGeneration++;
    }
    this.receiverName = receiverName;
    // The adapter exists only after the first non-text type is shown. notifyDataSetChanged makes
    // getItemPosition drop the discount page so it is rebuilt.
    if (viewPager.getAdapter() != null) {
      viewPager.getAdapter().notifyDataSetChanged();
    }
  }

  /**
   * Posts only the content of currentType. A type with nothing selected sends nothing, but an
   * expanded bottom area is still shrunk afterwards.
   */
  private void sendCurrentContent() {

    if (currentType == TEXT) {
      if (listener != null) {
        listener.onPostTextMessage(editText.getText().toString());
      }

      // Clearing the field fires onTextChanged, which disables the send button again.
      editText.setText(null);
    } else if (currentType == IMAGE && checkedImages != null && checkedImages.size() > 0) {
      // Only the first checked image is posted, even when several are checked.
      ImagePickerFragment.Item selectedImageItem = checkedImages.get(0);

      if (listener != null) {
        listener.onPostImageMessage(selectedImageItem.getUri());
      }

      clearSelectedImages();
    } else if (currentType == PRODUCT && checkedProduct != null) {

      if (listener != null) {
        listener.onPostProductMessage(checkedProduct);
      }

      clearSelectedProducts();
    } else if (currentType == DISCOUNT && checkedDiscount != null) {

      if (listener != null) {
        listener.onPostDiscountMessage(checkedDiscount);
      }

      clearSelectedDiscounts();
    }

    // Expanded means taller than keyboardHeight. Toggling animates it back to keyboard height.
    if (bottomContentIsExpanded()) {
      toggleExpandBottomContent();
    }
  }

  // ======================== DRAFT MESSAGE ======================== //

  private void saveDraftMessage() {
    // editText is null before the view exists, and channelId is null when no channel was passed;
    // either case skips saving.
    if (editText != null && channelId != null) {
      // Empty text removes the stored draft instead of saving an empty one.
      if (TextUtils.isEmpty(editText.getText().toString())) {
        InboxManager.getInstance().clearDraftMessage(channelId);
      } else {
        InboxManager.getInstance().putDraftMessage(channelId, editText.getText().toString());
      }
    }
  }

  private void loadDraftMessage() {
    if (channelId != null) {
      String draftTextMessage = InboxManager.getInstance().getDraftMessage(channelId);
      // An empty or missing draft leaves the field as it is and does not take focus.
      if (!TextUtils.isEmpty(draftTextMessage)) {
        editText.setText(draftTextMessage);
        editText.requestFocus();
      }
    }
  }

  // ======================== END DRAFT MESSAGE ======================== //

  private void clearSelectedImages() {

    // getFragments() may return null when no child has been added yet, hence the check.
    List<Fragment> fragments = getChildFragmentManager().getFragments();
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        if (fragment instanceof ImagePickerFragment) {
          ((ImagePickerFragment) fragment).clearChecked();
        }
      }
    }
  }

  private void clearSelectedProducts() {
    clearSearchFragment(ProductSearchFragment.class);
  }

  private void clearSelectedDiscounts() {
    clearSearchFragment(DiscountSearchFragment.class);
  }

  /**
   * type is a Class object compared with == against getClass(), so only that exact class matches,
   * not subclasses.
   */
  private <T> void clearSearchFragment(T type) {

    List<Fragment> fragments = getChildFragmentManager().getFragments();
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        if (fragment instanceof SearchFragment) {
          if (fragment.getClass() == type) {
            ((SearchFragment) fragment).clearChecked();
          }
        }
      }
    }
  }

  // ======================== CONTENT TYPES BEGIN ======================== //

  private void createSendButtons() {

    // Only the exact sender type "store" gets the discount option; any other value, null included,
    // gets the user set.
    sendContentTypes =
        TextUtils.equals(senderType, "store") ? SEND_CONTENT_TYPES_STORE : SEND_CONTENT_TYPES_USER;

    for (int mode : sendContentTypes) {
      SendContentButton sendContentButton = new SendContentButton(sendButtonsContainer.getContext());
      sendContentButton.setOnClickListener(this);
      // The type code tag lets onClick dispatch the click and lets updateContentTypeButtons work
      // out each button's state.
      sendContentButton.setTag(mode);
      sendContentButton.setIcons(getActiveImageResource(mode), getInactiveImageResource(mode));

      sendButtonsContainer.addView(sendContentButton);
    }
  }

  private int getActiveImageResource(int sendContentType) {
    int imageResource;
    switch (sendContentType) {
      case TEXT:
        imageResource = R.drawable.ic_inbox_text_blue;
        break;
      case IMAGE:
        imageResource = R.drawable.ic_camera_alt_blue_24dp;
        break;
      case PRODUCT:
        imageResource = R.drawable.ic_product_blue;
        break;
      case DISCOUNT:
        imageResource = R.drawable.ic_discount_blue;
        break;
      default:
        // Not reached for codes in the send arrays; it is a fallback drawable.
        imageResource = R.drawable.none;
        break;
    }
    return imageResource;
  }

  private int getInactiveImageResource(int sendContentType) {
    int imageResource;
    switch (sendContentType) {
      case TEXT:
        imageResource = R.drawable.ic_inbox_text;
        break;
      case IMAGE:
        imageResource = R.drawable.ic_camera_alt_black_24dp;
        break;
      case PRODUCT:
        imageResource = R.drawable.ic_product;
        break;
      case DISCOUNT:
        imageResource = R.drawable.ic_discount;
        break;
      default:
        imageResource = R.drawable.none;
        break;
    }
    return imageResource;
  }

  /**
   * Example: when currentType is PRODUCT and the bottom area is GONE or 0 high, the product button
   * shows as inactive.
   */
  private boolean shouldBeDisplayedAsActive(int sendContentType) {
    // text content is active even when the bottom content is hidden
    return currentType == sendContentType && (sendContentType == TEXT || bottomContentIsVisible());
  }

  private void updateContentTypeButtons() {

    for (int i = 0; i < sendButtonsContainer.getChildCount(); i++) {
      View childView = sendButtonsContainer.getChildAt(i);
      if (childView instanceof SendContentButton) {
        SendContentButton sendContentButton = (SendContentButton) childView;

        int type = (int) sendContentButton.getTag();

        sendContentButton.setActive(shouldBeDisplayedAsActive(type));
      }
    }

    updateSendButton();
  }

  /**
   * Posting defers the refresh until after the current pass, so it reads the container state left
   * by the calls made in that pass.
   */
  private void postUpdateContentTypeButtons() {
    bottomFragmentContainer.post(new Runnable() {
      @Override public void run() {
        updateContentTypeButtons();
      }
    });
  }

  /**
   * Text that is only whitespace counts as empty, so "   " keeps the send button disabled.
   */
  private boolean hasValidTextInput() {
    return !TextUtils.isEmpty(editText.getText().toString().trim());
  }

  /**
   * With NONE no branch matches, so the button keeps its previous state.
   */
  private void updateSendButton() {
    if (currentType == TEXT) {
      sendButton.setEnabled(hasValidTextInput());
    } else if (currentType == IMAGE) {
      sendButton.setEnabled(checkedImages != null && checkedImages.size() > 0);
    } else if (currentType == PRODUCT) {
      sendButton.setEnabled(checkedProduct != null);
    } else if (currentType == DISCOUNT) {
      sendButton.setEnabled(checkedDiscount != null);
    }
  }

  private void showSendContent(int sendContentType) {
    if (sendContentType == TEXT) {
      showSendContentText();
    } else {
      showBottomFragment(sendContentType);
      postUpdateContentTypeButtons();
    }
  }

  /**
   * In landscape the field only takes focus and the bottom area collapses. In portrait the
   * keyboard opens and the bottom area goes INVISIBLE at keyboard height, so its space stays
   * reserved.
   */
  private void showSendContentText() {
    editText.setFocusableInTouchMode(true);
    if (isLandscape()) {
      editText.requestFocus();
      setBottomFragmentContainerVisibility(View.GONE);
    } else {
      KeyboardUtil.showKeyboard(getActivity(), editText);

      setBottomFragmentContainerVisibility(View.INVISIBLE);
    }

    // The field and the buttons are restored only when coming from another type; tapping the field
    // again in text mode skips this.
    if (currentType != TEXT) {
      setEditTextVisibility(View.VISIBLE);
      currentType = TEXT;
      updateContentTypeButtons();
    }
  }

  /**
   * Hides the keyboard and the text field so the picker page takes that space.
   */
  private void showBottomFragment(int sendContentType) {
    setBottomFragmentContainerVisibility(View.VISIBLE);
    setEditTextVisibility(View.GONE);

    KeyboardUtil.hideKeyboard(getActivity(), editText);

    // Choosing the type that is already active leaves the pager page untouched.
    if (currentType != sendContentType) {
      currentType = sendContentType;
      updateContentTypeButtons();

      // The adapter and page listener are attached once, on the first non-text selection.
      if (viewPager.getAdapter() == null) {
        viewPager.setAdapter(
            new InboxChannelContentAdapter(getChildFragmentManager(), sendContentTypes));
        viewPager.addOnPageChangeListener(simpleOnPageChangeListener);
      }

      // The page index is the type's position in sendContentTypes. For the user set {TEXT, IMAGE,
      // PRODUCT}, PRODUCT gives 2; a type that is not found falls back to 0.
      int pagerIndex = 0;
      for (int i = 0; i < sendContentTypes.length; i++) {
        if (sendContentTypes[i] == sendContentType) {
          pagerIndex = i;
          break;
        }
      }

      viewPager.setCurrentItem(pagerIndex, true);
    }
  }

  private void setEditTextVisibility(int visibility) {
    if (visibility == View.VISIBLE) {
      // Animates back to the saved height. When the spring ends, the height is reset to
      // WRAP_CONTENT so the field can grow with longer text again.
      AnimUtil.animateHeight(editText, editTextHeight, new AnimUtil.SpringCallback() {
        @Override public void onSpringCreated(Spring spring) {
        }

        @Override public void onSpringDestroyed(Spring spring) {
          // make sure to display full edit text
          editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
      });
    } else {
      // Saves the current height before shrinking to 0, for the next restore.
      editTextHeight = editText.getHeight();
      AnimUtil.animateHeight(editText, 0, this);
    }
  }

  private boolean isLandscape() {
    final Activity activity = getActivity();
    // Returns false while detached, so portrait behaviour applies then.
    return activity != null
        && Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
  }

  // TextWatcher

  @Override public void beforeTextChanged(CharSequence charSequence, int start, int count,
      int after) {
  }

  /**
   * Each edit passes the whole current text to the listener and re-evaluates the send button.
   */
  @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    if (listener != null) {
      listener.onTextChanged(editText.getText().toString());
    }

    updateSendButton();
  }

  @Override public void afterTextChanged(Editable editable) {
  }

  /**
   * Replaces the selection list; sendCurrentContent posts only its first item.
   */
  public void setCheckedImages(ArrayList<ImagePickerFragment.Item> items) {
    this.checkedImages = items;
    updateSendButton();
  }

  @SuppressWarnings("unchecked")
  public <T extends Parcelable> void setChecked(SearchFragment<T> sender,
      Hashtable<String, T> items) {
    // Takes the first value of the Hashtable, whose iteration order is unspecified. A null or
    // empty table yields null, which clears the selection and disables sending.
    T item = null;

    if (items != null && items.values().size() > 0) {
      item = (T) items.values().toArray()[0];
    }

    // The sender's class decides which selection is updated; any other SearchFragment is ignored.
    if (sender instanceof ProductSearchFragment) {
      setCheckedProduct((Product) item);
    } else if (sender instanceof DiscountSearchFragment) {
      setCheckedDiscount((Discount) item);
    }
  }

  private void setCheckedProduct(Product product) {
    checkedProduct = product;
    updateSendButton();
  }

  private void setCheckedDiscount(Discount discount) {
    checkedDiscount = discount;
    updateSendButton();
  }

  // ======================== DRAWERS ======================== //

  private ExpandView expandView;

  /**
   * One page for each entry in types, with each position indexing that array; TEXT and unknown
   * types get a blank Fragment.
   */
  private class InboxChannelContentAdapter extends FragmentPagerAdapter {

    int[] types;

    public InboxChannelContentAdapter(FragmentManager fm, int[] types) {
      super(fm);
      this.types = types;
    }

    @Override public int getCount() {
      return types.length;
    }

    /**
     * FragmentPagerAdapter names cached pages by item id. Example with four store types and
     * DISCOUNT at 3: generation 0 gives id 3, generation 1 gives 7, generation 2 gives 11. Other
     * pages keep ids 0–2, which never collide because position < length.
     */
    @Override public long getItemId(int position) {
      if (DISCOUNT == types[position]) {
        return position + (long) types.length * discountPageGeneration;
      }
      return position;
    }

    /**
     * Only the discount page reports POSITION_NONE, so notifyDataSetChanged rebuilds it while the
     * others are kept.
     */
    @Override public int getItemPosition(Object object) {
      return object instanceof DiscountSearchFragment ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override public Fragment getItem(int position) {
      Fragment fragment;
      if (IMAGE == types[position]) {
        fragment = ImagePickerFragment.newInstance(true, false);
      } else if (PRODUCT == types[position]) {
        fragment = ProductSearchFragment.newInstance(storeId, false, "published");
      } else if (DISCOUNT == types[position]) {
        // Without a private store for storeId, the page is blank.
        PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
        if (store != null) {
          String currencyCode = store.getCurrency();
          // The receiver name and current discount are fixed at creation, which is why a name
          // change needs a new page id.
          discountSearchFragment =
              DiscountSearchFragment.newInstance(storeId, currencyCode, receiverName,
                  checkedDiscount);
          fragment = discountSearchFragment;
        } else {
          fragment = new Fragment();
        }
      } else {
        fragment = new Fragment();
      }
      return fragment;
    }
  }

  /**
   * Swiping to the TEXT page behaves like tapping the text button; other pages only change
   * currentType and the button states.
   */
  private final ViewPager.SimpleOnPageChangeListener simpleOnPageChangeListener =
      new ViewPager.SimpleOnPageChangeListener() {
        @Override public void onPageSelected(int position) {
          if (TEXT == sendContentTypes[position]) {
            showSendContentText();
          } else {
            currentType = sendContentTypes[position];
            updateContentTypeButtons();
          }
        }
      };

  /**
   * An INVISIBLE container at keyboard height counts as visible. After collapse() it is VISIBLE
   * but 0 high, so it does not count.
   */
  private boolean bottomContentIsVisible() {
    return bottomFragmentContainer.getVisibility() != View.GONE
        && bottomFragmentContainer.getLayoutParams().height > 0;
  }

  private boolean bottomContentIsExpanded() {
    return bottomFragmentContainer.getLayoutParams().height > keyboardHeight;
  }

  /**
   * Expanding removes focus from the text field. showSendContentText restores focus, because
   * setFocusableInTouchMode(true) also makes the field focusable.
   */
  private void toggleExpandBottomContent() {
    if (!bottomContentIsExpanded()) {
      editText.setFocusable(false);

      AnimUtil.animateHeight(bottomFragmentContainer, rootHeight, this);

      expandView.setExpanded(true);
    } else {
      AnimUtil.animateHeight(bottomFragmentContainer, keyboardHeight, this);

      expandView.setExpanded(false);
    }
  }

  /**
   * GONE is never set on the view; it becomes a collapse to 0 height. Values other than the three
   * visibilities are ignored.
   */
  private void setBottomFragmentContainerVisibility(int visibility) {
    switch (visibility) {
      case View.INVISIBLE:
      case View.VISIBLE:
        AnimUtil.animateHeight(bottomFragmentContainer, keyboardHeight, this);
        bottomFragmentContainer.setVisibility(visibility);
        break;
      case View.GONE:
        collapse();
        break;
    }
  }

  public void collapse() {
    AnimUtil.animateHeight(bottomFragmentContainer, 0, this);
    bottomFragmentContainer.setVisibility(View.VISIBLE);
  }

  @Override public void onSpringCreated(Spring spring) {
  }

  @Override public void onSpringDestroyed(Spring spring) {
  }

  /**
   * Returns true when the back press was used. The first press shrinks an expanded area in
   * portrait, the next collapses the area; false lets the caller handle back.
   */
  public boolean handleBackButton() {
    if (!isLandscape() && bottomContentIsVisible() && bottomContentIsExpanded()) {
      toggleExpandBottomContent();
    } else if (bottomContentIsVisible()) {
      setBottomFragmentContainerVisibility(View.GONE);
      if (currentType != TEXT) {
        // In text mode currentType stays TEXT, so its button remains active with the area
        // collapsed.
        currentType = NONE;
        postUpdateContentTypeButtons();
      }
    } else {
      return false;
    }
    return true;
  }

  // re-show the keyboard on resume if text input was active with the bottom area still open
  private void checkRestoreKeyboard() {
    // INVISIBLE counts as visible, so this covers portrait text mode, where the area stays
    // reserved for the keyboard. The re-show runs 200 ms later through the field's queue.
    if (currentType == TEXT && bottomContentIsVisible()) {
      editText.postDelayed(new Runnable() {
        @Override public void run() {
          showSendContentText();
        }
      }, 200);
    }
  }

  // ======================== LISTENERS & CALLBACKS ======================== //

  @Override public void onClick(View v) {
    // Order of checks: send button, then the expand toggle, then any view with an Integer tag as a
    // content-type button. Other views are ignored.
    if (v == sendButton) {
      sendCurrentContent();
    } else if (v == expandView) {
      toggleExpandBottomContent();
    } else {
      Object tag = v.getTag();
      if (tag instanceof Integer) {
        showSendContent((int) tag);
      }
    }
  }

  @Override public boolean onTouch(View view, MotionEvent event) {
    if (view == editText) {
      // Only ACTION_DOWN switches to text mode. Returning false lets the field still handle the
      // touch itself.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        showSendContentText();
      }
    }
    return false;
  }

  /**
   * A back press while the field holds focus goes through the same logic; the result is ignored.
   */
  @Override public void onElletorEditTextBackPressed() {
    handleBackButton();
  }

  @Override public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
    // The flag bits are masked off so only the action code is compared. DONE hides the keyboard
    // and collapses like back; other actions return false and keep default handling.
    int actionMasked = action & EditorInfo.IME_MASK_ACTION;
    switch (actionMasked) {
      case EditorInfo.IME_ACTION_DONE:
        KeyboardUtil.hideKeyboard(getActivity(), textView);
        handleBackButton();
        return true;
      default:
        return false;
    }
  }
}
