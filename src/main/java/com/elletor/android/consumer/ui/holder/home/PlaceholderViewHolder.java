/*
 * Reserves an empty full-width row of a set height in the home feed, with no listener and no
 * tracking. The height is applied on each bind, so setHeight takes effect on the next bind; the
 * no-argument constructor leaves it at 0.
 */
package com.elletor.android.consumer.ui.holder.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PlaceholderViewHolder extends HomeViewHolder {
  private int height;

  public PlaceholderViewHolder(int height) {
    this();
    this.height = height;
  }

  public PlaceholderViewHolder() {
    super("PlaceholderViewHolder", null);
  }

  @Override
  public int getViewType() {
    return 7488;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.MATCH_PARENT,
        height));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    return new ViewHolder(parent);
  }

  @Override
  public void trackPreview(Context context, int position) {

  }

  public void setHeight(int height) {
    this.height = height;
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
      // Only the given view's context is used; the row itself is a new empty FrameLayout.
      super(new FrameLayout(itemView.getContext()));
    }
  }
}
