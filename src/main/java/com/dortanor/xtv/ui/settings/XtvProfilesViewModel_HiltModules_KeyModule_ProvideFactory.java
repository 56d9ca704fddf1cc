/*
 * Provides the constant true from XtvProfilesViewModel_HiltModules.KeyModule as a Dagger
 * Factory<Boolean>. create() always returns the stateless singleton held in InstanceHolder, which
 * is created on first access. get() delegates to provide() and boxes its result.
 */
package com.dortanor.xtv.ui.settings;

import dagger.internal.Factory;

public final class XtvProfilesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  public XtvProfilesViewModel_HiltModules_KeyModule_ProvideFactory() {
  }

  @Override
  public Boolean get() {
    return provide();
  }

  public static XtvProfilesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return XtvProfilesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final XtvProfilesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new XtvProfilesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
