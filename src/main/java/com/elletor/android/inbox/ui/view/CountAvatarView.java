/*
 * Shows a count as text inside an inflated avatar layout, capping values above a limit and
 * clearing the text when the input is not a number.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorTextView;

import io.fabric.sdk.android.Fabric;

public class CountAvatarView extends LinearLayout {

  private static final int LIMIT = 9999;

  private ElletorTextView textView;


  public CountAvatarView(Context context) {
    super(context);
    init();
  }


  public CountAvatarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }


  public CountAvatarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }


  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_count_avatar,
        CountAvatarView.this, true);
    textView = (ElletorTextView) findViewById(R.id.txtAvatar);
  }


  public void setValue(String value) {
    try {
      int count = Integer.parseInt(value);
      // Values above LIMIT show as "9999+"; for example, "12000" displays "9999+", while "42" or
      // "007" display exactly as given.
      if (count > LIMIT) {
        value = LIMIT + "+";
      }
      textView.setText(value);
    } catch (NumberFormatException ex) {
      textView.setText(null);
      if (Fabric.isInitialized()) {
        Crashlytics.getInstance().core.logException(ex);
      }
    }
  }
}
