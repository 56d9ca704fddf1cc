/*
 * Registers EpgViewModel in two class-keyed map bindings. BindsModule adds the view model itself
 * as a ViewModel entry, and KeyModule adds a true flag under the same key. Both entries must exist
 * for the class to be found as an injectable view model.
 */
package com.dortanor.xtv.ui.epg;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class EpgViewModel_HiltModules {
  private EpgViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts EpgViewModel into the ViewModel map under its class key; LazyClassKey keeps the class
     * from being loaded until the key is read.
     */
    @Binds
    @IntoMap
    @LazyClassKey(EpgViewModel.class)
    public abstract ViewModel binds(EpgViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds a true flag for the same class key, marking EpgViewModel as present in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(EpgViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
