/*
 * Registers XtvProfilesViewModel with Hilt under one lazy class key in two maps. BindsModule puts
 * the injected view model in as a ViewModel, and KeyModule puts in the constant true. Private
 * constructors keep both modules and the outer class from being instantiated.
 */
package com.dortanor.xtv.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class XtvProfilesViewModel_HiltModules {
  private XtvProfilesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(XtvProfilesViewModel.class)
    public abstract ViewModel binds(XtvProfilesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(XtvProfilesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
