/*
 * Status bar that shows a connection message. init inflates the layout and finds its text view.
 * Both update methods end in the String version, which posts the change to the view's message
 * queue. Visibility and text are therefore applied together later on the UI thread.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorTextView;

public class ConnectionStatusView extends LinearLayout {

  private ElletorTextView status;


  public ConnectionStatusView(Context context) {
    super(context);
    init();
  }


  public ConnectionStatusView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }


  public ConnectionStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }


  public void updateConnectionStatusBar(final boolean isConnected, final int statusMessageId) {
    updateConnectionStatusBar(isConnected, getContext().getString(statusMessageId));
  }


  public void updateConnectionStatusBar(final boolean isConnected, final String message) {
    post(new Runnable() {
      @Override
      public void run() {
        // The bar is shown when isConnected is true and hidden otherwise; the message text is set
        // in both cases.
        int visibility = isConnected ? View.VISIBLE : View.GONE;
        setVisibility(visibility);
        status.setText(message);
      }
    });
  }


  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_connection_status,
        ConnectionStatusView.this, true);
    status = (ElletorTextView) findViewById(R.id.txtConnectionStatus);
  }
}
