/*
 * Serves the constant true from SettingsProfilesViewModel_HiltModules.KeyModule through Dagger's
 * Factory<Boolean>. The factory keeps no state, so create() always returns the one instance in
 * InstanceHolder, which the JVM builds lazily when the holder class is first used. get() autoboxes
 * the result of provide().
 */
package com.dortanor.xtv.ui.settings;

import dagger.internal.Factory;

public final class SettingsProfilesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  public SettingsProfilesViewModel_HiltModules_KeyModule_ProvideFactory() {
  }

  @Override
  public Boolean get() {
    return provide();
  }

  public static SettingsProfilesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SettingsProfilesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final SettingsProfilesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SettingsProfilesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
