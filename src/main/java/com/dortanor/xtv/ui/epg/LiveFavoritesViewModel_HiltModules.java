/*
 * Registers LiveFavoritesViewModel in two class-keyed map bindings. BindsModule puts the view
 * model itself into the ViewModel map. KeyModule puts a true flag under the same key, so the class
 * shows up among the injectable view models.
 */
package com.dortanor.xtv.ui.epg;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LiveFavoritesViewModel_HiltModules {
  private LiveFavoritesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds LiveFavoritesViewModel under its class key; LazyClassKey delays loading the class until
     * the key is read.
     */
    @Binds
    @IntoMap
    @LazyClassKey(LiveFavoritesViewModel.class)
    public abstract ViewModel binds(LiveFavoritesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true; only the presence of the key carries meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(LiveFavoritesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
