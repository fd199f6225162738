/*
 * Hosts the game screen as a thin activity that hands its lifecycle and input to an injected
 * presenter and shows an injected view. Dagger fills both fields during super.onCreate, so they
 * are usable right after it. The MoPub lifecycle hooks sit beside each presenter call. A static
 * helper starts the screen with the players, a time in seconds and a points target packed as
 * intent extras.
 */
package com.welvilia.activities.playthegame;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.welvilia.activities.playthegame.mvp.GamePresenter;
import com.welvilia.activities.playthegame.mvp.view.GameView;
import com.welvilia.helpers.OnClearFromRecentService;
import com.welvilia.model.UserInRoom;
import com.mopub.common.MoPub;

import dagger.android.support.DaggerAppCompatActivity;

import java.util.ArrayList;

import javax.inject.Inject;

public class Game extends DaggerAppCompatActivity {

  @Inject GamePresenter presenter;
  @Inject GameView view;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The content view is the injected GameView object rather than a layout resource, and it
    // already exists once super.onCreate has returned.
    setContentView(view);
    presenter.onCreate();
    // The service is started on every creation of this activity.
    startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
  }

  @Override protected void onStop() {
    super.onStop();
    MoPub.onStop(this);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    MoPub.onDestroy(this);
    presenter.onDestroy();
  }

  @Override protected void onStart() {
    super.onStart();
    MoPub.onStart(this);
    presenter.onStart();
  }

  @Override public void onNewIntent(Intent intent) {
    presenter.onNewIntent(intent);
  }

  /**
   * The extra keys "users", "seconds" and "pointsToWin" are the names under which these values are
   * stored in the intent.
   */
  public static void start(
          Context context, ArrayList<UserInRoom> users, int seconds, int pointsToWin) {
    Intent starter = new Intent(context, Game.class);
    starter.putParcelableArrayListExtra("users", users);
    starter.putExtra("seconds", seconds);
    starter.putExtra("pointsToWin", pointsToWin);
    context.startActivity(starter);
  }

  /**
   * super is not called, so the default back handling only happens if the presenter performs it.
   */
  @Override public void onBackPressed() {
    presenter.onBackPressed();
  }

  /**
   * Here MoPub and the presenter are paused before super.onPause, the reverse of the start and
   * resume methods, which call super first.
   */
  @Override
  protected void onPause() {
    MoPub.onPause(this);
    presenter.onPause();
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    MoPub.onResume(this);
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1000);
  }
}
