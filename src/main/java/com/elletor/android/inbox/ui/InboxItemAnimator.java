package com.elletor.android.inbox.ui;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * Item animator whose add/remove animations can be switched off at runtime; while off, added items
 * appear at full opacity right away.
 */
public class InboxItemAnimator extends DefaultItemAnimator {

  private static final long DEFAULT_ADD_DURATION = 120L;
  private static final long DEFAULT_REMOVE_DURATION = 120L;

  private boolean animationsEnabled = true;

  public InboxItemAnimator() {
    super();
  }

  /**
   * Enables or disables the default add/remove animations.
   * When disabled, add/remove durations are set to 0 and change animations are turned off.
   * @param animationsEnabled Whether default animations should be enabled.
   */
  public void setAnimationsEnabled(boolean animationsEnabled) {
    this.animationsEnabled = animationsEnabled;
    setSupportsChangeAnimations(animationsEnabled);
    // Durations are restored to 120 ms when re-enabled, not to whatever was set before disabling.
    if (animationsEnabled) {
      setAddDuration(DEFAULT_ADD_DURATION);
      setRemoveDuration(DEFAULT_REMOVE_DURATION);
    } else {
      setAddDuration(0);
      setRemoveDuration(0);
    }
  }

  /**
   * Starts added items completely transparent when animations are enabled,
   * otherwise completely opaque.
   * @param viewHolder View holder
   * @return Always true
   */
  @Override
  public boolean animateAdd(RecyclerView.ViewHolder viewHolder) {
    super.animateAdd(viewHolder);
    // Alpha is set after super.animateAdd so it overrides the starting alpha the parent may set;
    // with animations off, a view recycled at alpha 0 would otherwise stay invisible.
    ViewCompat.setAlpha(viewHolder.itemView, this.animationsEnabled ? 0f : 1f);
    return true;
  }
}
