/*
 * Wraps the constant true from ContentRefreshViewModel_HiltModules.KeyModule in a Dagger
 * Factory<Boolean>. Its constructor holds no state, so create() always hands back the single
 * InstanceHolder.INSTANCE, created once on first access. Both get() and provide() return true.
 */
package com.dortanor.xtv.ui.settings;

import dagger.internal.Factory;

public final class ContentRefreshViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  public ContentRefreshViewModel_HiltModules_KeyModule_ProvideFactory() {
  }

  @Override
  public Boolean get() {
    return provide();
  }

  public static ContentRefreshViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ContentRefreshViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ContentRefreshViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ContentRefreshViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
