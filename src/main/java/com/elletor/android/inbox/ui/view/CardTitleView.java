/*
 * Card header that inflates its own layout holding a title, subtitle, icon and background image,
 * then lets callers set each one. When the view is inflated from XML, its attributes can set the
 * title and icon. The background image loads through the shared Picasso instance, sized to the
 * card dimensions and center-cropped. It can be tinted with a darkening color filter over a
 * background color.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.util.PicassoInstance;

public class CardTitleView extends FrameLayout {

  private TextView txtTitle;
  private TextView txtSubtitle;
  private ImageView imgIcon;
  private ImageView imgBackground;
  /**
   * Starts at -1 so the first setIcon call with a resource id applies; later calls with the same
   * id skip reloading the drawable.
   */
  private int currentIconRes = -1;


  public CardTitleView(Context context) {
    super(context);
    init();
  }


  public CardTitleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
    handleAttributes(context, attrs);
  }


  public CardTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
    handleAttributes(context, attrs);
  }


  private void init() {
    // Inflating with attachToRoot true makes the layout's views children of this view, so the
    // findViewById lookups that follow can find them.
    LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_card_title, CardTitleView.this,
        true);
    txtTitle = (TextView) findViewById(R.id.title);
    txtSubtitle = (TextView) findViewById(R.id.subtitle);
    imgIcon = (ImageView) findViewById(R.id.icon);
    imgBackground = (ImageView) findViewById(R.id.image);
  }


  private void handleAttributes(Context context, AttributeSet attrs) {
    // check attributes set  in the xml
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CardTitleView);
    // Reads the title from index 1 and the icon from index 0 of the styleable array; with no icon
    // attribute, R.drawable.none is used.
    txtTitle.setText(a.getString(1));
    setIcon(a.getResourceId(0, R.drawable.none));

    // Recycled once both values are read, since a TypedArray must not be used after recycle.
    a.recycle();
  }


  public void setTitle(int res) {
    txtTitle.setText(res);
  }


  public void setTitle(CharSequence title) {
    txtTitle.setText(title);
  }


  public void setSubtitle(CharSequence string) {
    // An empty or null subtitle is hidden with GONE so it takes no layout space; a non-empty one
    // is made visible again.
    int visibility = TextUtils.isEmpty(string) ? View.GONE : View.VISIBLE;
    txtSubtitle.setVisibility(visibility);
    txtSubtitle.setText(string);
  }


  public void setIcon(int res) {
    if (currentIconRes != res) {
      imgIcon.setImageResource(res);
      currentIconRes = res;
    }
  }


  public void setImage(String url) {
    // resizeDimen sizes to the card width and image height; onlyScaleDown leaves smaller images at
    // their own size, and centerCrop fills the target box.
    PicassoInstance.with(getContext()).load(url)
        .resizeDimen(R.dimen.inbox_card_width, R.dimen.inbox_card_image_height)
        .onlyScaleDown()
        .centerCrop()
        .into(imgBackground);
  }


  public void clearImage() {
    // Loading the blank drawable through Picasso, instead of setting it directly, makes it replace
    // any URL request still pending for this ImageView.
    PicassoInstance.with(getContext()).load(R.drawable.none).into(imgBackground);
  }


  public void setColors(int imageColor, int backgroundColor) {
    setImageBackgroundColor(backgroundColor);
    // DARKEN keeps, channel by channel, the darker of the image pixel and imageColor.
    imgBackground.setColorFilter(imageColor, PorterDuff.Mode.DARKEN);
  }


  public void setImageBackgroundColor(int color) {
    imgBackground.setBackgroundColor(color);
  }


  public void clearImageColorFilter() {
    imgBackground.setColorFilter(null);
  }


  public void setTextColor(int titleColor, int subtitleColor) {
    txtTitle.setTextColor(titleColor);
    txtSubtitle.setTextColor(subtitleColor);
  }
}
