/*
 * Enrolls PlayerBrowseViewModel in Hilt's view model map. BindsModule binds the injected instance
 * as a ViewModel keyed by its class, and KeyModule puts true under the same key so lookups find
 * the class.
 */
package com.dortanor.xtv.ui.player;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PlayerBrowseViewModel_HiltModules {
  private PlayerBrowseViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PlayerBrowseViewModel.class)
    public abstract ViewModel binds(PlayerBrowseViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PlayerBrowseViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
