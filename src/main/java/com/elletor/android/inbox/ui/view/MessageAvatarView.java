/*
 * Avatar for a chat message. setup loads the sender's avatar URL through the shared Picasso
 * instance, sized to the avatar dimension, center-cropped and clipped to a circle by
 * CircleTransform. It always sets the initials view from the sender's name, whether or not there
 * is a photo URL.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.ui.transform.CircleTransform;
import com.elletor.android.ui.view.SmallInitialsView;
import com.elletor.android.util.PicassoInstance;

public class MessageAvatarView extends FrameLayout {


  private ImageView imageView;
  private SmallInitialsView initialsView;
  private int avatarSize;


  public MessageAvatarView(Context context) {
    super(context);
    init();
  }


  public MessageAvatarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }


  public MessageAvatarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }


  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_message_avatar,
        MessageAvatarView.this, true);
    // Avatar dimension in whole pixels, truncated, used as both the resize width and height.
    avatarSize = (int) getResources().getDimension(R.dimen.inbox_avatar_size);
    imageView = (ImageView) findViewById(R.id.imgAvatar);
    initialsView = (SmallInitialsView) findViewById(R.id.viewInitials);
  }


  public void setup(Message message) {

    String avatarUrl = InboxUtil.getAvatarUrl(message);
    if (avatarUrl != null) {
      // The blank placeholder shows while loading, onlyScaleDown leaves small images unenlarged,
      // and noFade shows the result without a fade-in.
      PicassoInstance.with(getContext()).load(avatarUrl).placeholder(R.drawable.none)
          .resize(avatarSize, avatarSize)
          .onlyScaleDown()
          .noFade()
          .centerCrop()
          .transform(new CircleTransform())
          .into(imageView);
    } else {
      // Cancels any earlier request still running for this ImageView so it cannot later replace
      // the blank image set next.
      PicassoInstance.with(getContext()).cancelRequest(imageView);
      imageView.setImageResource(R.drawable.none);
    }

    // Reads the sender's name directly, so getSender() must return a non-null participant here.
    initialsView.setName(message.getSender().getName());
  }
}
