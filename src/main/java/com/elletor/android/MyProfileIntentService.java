/*
 * Runs MyProfileManager's data fetch on an IntentService worker thread. launch starts it only when
 * a user exists and no earlier run is marked running. The flag stays set after onHandleIntent
 * until isDone logs and clears it, so only then can a later launch start again.
 */
package com.elletor.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;

public class MyProfileIntentService extends IntentService {
  private static boolean running;

  public MyProfileIntentService() {
    super("MyProfileIntentService");
  }

  public static void launch(Context context) {
    if (!running && UserManager.getInstance().hasUser()) {
      running = true;
      context.startService(new Intent(context, MyProfileIntentService.class));
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    MyProfileManager.get().fetchData(getApplicationContext());
  }

  public static void isDone() {
    MyProfileManager.get().log();
    running = false;
  }
}
