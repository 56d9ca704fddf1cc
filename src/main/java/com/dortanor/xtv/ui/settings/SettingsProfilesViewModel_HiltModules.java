/*
 * Registers SettingsProfilesViewModel with Hilt through two entries under the same lazy class key.
 * BindsModule maps the key to the injected view model typed as ViewModel, and KeyModule maps it to
 * the constant true. The private constructors prevent instantiation of the holder class and of
 * both modules.
 */
package com.dortanor.xtv.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SettingsProfilesViewModel_HiltModules {
  private SettingsProfilesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SettingsProfilesViewModel.class)
    public abstract ViewModel binds(SettingsProfilesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SettingsProfilesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
