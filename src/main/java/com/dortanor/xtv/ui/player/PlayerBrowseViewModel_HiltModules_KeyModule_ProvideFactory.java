/*
 * Exposes the constant true from PlayerBrowseViewModel_HiltModules.KeyModule as a Dagger Factory.
 * Because the value is fixed, create() hands back one shared instance.
 */
package com.dortanor.xtv.ui.player;

import dagger.internal.Factory;

public final class PlayerBrowseViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PlayerBrowseViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PlayerBrowseViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built on the first call to create() and only once after that.
   */
  private static final class InstanceHolder {
    private static final PlayerBrowseViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PlayerBrowseViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
