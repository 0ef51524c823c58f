/*
 * Shows one discount row with a title, an optional image and a delete control, and reports taps on
 * the delete control to the listener as a removal of this item. The image is hidden when its URL
 * is null. An empty URL shows a placeholder drawable, and any other value is loaded with Picasso.
 * Two rows are equal when their class, id and type match, whatever their title or image.
 */
package com.elletor.android.merchant.ui.holder.discount;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.PicassoInstance;

/**
 * The item itself is the click listener for the delete view.
 */
public class DiscountViewHolder extends MerchantViewHolder implements View.OnClickListener {

  public class ViewHolder extends RecyclerView.ViewHolder {

    ImageView image;
    ElletorTextView title;
    View delete;

    public ViewHolder(View itemView) {
      super(itemView);

      title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
      image = (ImageView) itemView.findViewById(R.id.image);
      delete = itemView.findViewById(R.id.viewDelete);
    }
  }

  public interface Listener {

    public void onRemove(DiscountViewHolder holder);
  }

  private String title;
  private String imageUrl;
  private String id;
  /**
   * Used with id in equals and returned by getType.
   */
  private String type;

  private Listener listener;

  public DiscountViewHolder(String id, String type, String title, String imageUrl,
      Listener listener) {
    super(id);

    this.id = id;
    this.type = type;
    this.title = title;
    this.imageUrl = imageUrl;
    this.listener = listener;
  }

  public String getType() {
    return type;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void onClick(View v) {
    // With no listener, a tap on delete does nothing.
    if (listener != null) {
      listener.onRemove(DiscountViewHolder.this);
    }
  }

  @Override
  public int getViewType() {
    return 115;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    ViewHolder holder = (ViewHolder) viewHolder;

    holder.title.setText(title);

    if (imageUrl == null) {
      holder.image.setVisibility(View.GONE);
    } else {
      holder.image.setVisibility(View.VISIBLE);

      if (TextUtils.isEmpty(imageUrl)) {
        holder.image.setImageResource(R.drawable.none);
      } else {
        PicassoInstance.with(holder.itemView.getContext()).load(imageUrl).into(holder.image);
      }
    }

    // Set again on each bind, so a recycled delete view reports the item currently bound to it.
    holder.delete.setOnClickListener(this);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View v = inflater.inflate(R.layout.item_discount_item, parent, false);
    return new ViewHolder(v);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DiscountViewHolder that = (DiscountViewHolder) o;

    // Null-tolerant comparison: two null ids match, while a null id and a non-null id do not.
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    if (type != null ? !type.equals(that.type) : that.type != null) return false;

    return true;
  }
}
