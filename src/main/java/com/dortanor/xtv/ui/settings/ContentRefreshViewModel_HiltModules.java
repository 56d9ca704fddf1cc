/*
 * Registers ContentRefreshViewModel with Hilt through two map entries under the same lazy class
 * key. BindsModule contributes the injected view model typed as ViewModel, and KeyModule
 * contributes the constant true. The private constructors prevent instantiation of the outer
 * holder and of both modules.
 */
package com.dortanor.xtv.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ContentRefreshViewModel_HiltModules {
  private ContentRefreshViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ContentRefreshViewModel.class)
    public abstract ViewModel binds(ContentRefreshViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ContentRefreshViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
