/*
 * Builds one GameLiveRepository3 from the activity and hands that same repository to each
 * LiveGameViewModel2 it creates.
 */
package com.welvilia.activities.playthegamelive3;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

class LiveGame3ViewModelFactory implements ViewModelProvider.Factory {

  private GameLiveRepository3 gameLiveRepository;

  public LiveGame3ViewModelFactory(Activity context) {
    gameLiveRepository = new GameLiveRepository3(context);
  }

  @NonNull
  @Override
  public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
    // modelClass is ignored, so asking for any other type fails with a ClassCastException where
    // the caller uses the result.
    @SuppressWarnings("unchecked")
    T t = (T) new LiveGameViewModel2(gameLiveRepository);
    return t;
  }
}
