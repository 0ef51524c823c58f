/*
 * Holds the row views for a typing indicator in a RecyclerView list. The constructor looks up the
 * avatar, initials and typing-text views once. bind fills the initials view from a participant and
 * clears the typing text without animation. animateTextTransition then swaps in new text with
 * animation, so bind runs first each time the row is reused.
 */
package com.elletor.android.inbox.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.model.Participant;
import com.elletor.android.inbox.ui.view.UserTypingView;
import com.elletor.android.ui.view.InitialsView;

public class UserTypingViewHolder extends RecyclerView.ViewHolder {


  public static final int VIEW_TYPE = 2;


  ImageView avatar;
  InitialsView initialsView;
  UserTypingView userTypingView;


  public UserTypingViewHolder(View itemView) {
    super(itemView);
    avatar = (ImageView) itemView.findViewById(R.id.imgCustomer);
    initialsView = (InitialsView) itemView.findViewById(R.id.viewInitials);
    userTypingView = (UserTypingView) itemView.findViewById(R.id.viewUserTyping);
  }


  public void bind(Participant participant) {
    // A null participant still resets the initials view with a null name and URL, so a reused row
    // does not keep the previous person's initials or avatar.
    if (participant != null) {
      String avatarUrl = InboxUtil.getAvatarUrl(participant);
      initialsView.setNameAndAbsoluteUrl(participant.getName(), avatarUrl);
    } else {
      initialsView.setNameAndAbsoluteUrl(null, null);
    }
    // Clears any text left from an earlier binding; false applies the change without the animation
    // that animateTextTransition uses.
    userTypingView.setText(null, false);
  }


  /**
   * Animate the text transition
   *
   * @param newText Text to be shown
   */
  public void animateTextTransition(String newText) {
    userTypingView.setText(newText, true);
  }
}
