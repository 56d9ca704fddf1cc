/*
 * Supplies the true flag from LiveFavoritesViewModel_HiltModules.KeyModule as a Factory. create
 * always returns one shared instance held in a nested holder class.
 */
package com.dortanor.xtv.ui.epg;

import dagger.internal.Factory;

public final class LiveFavoritesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive result of provide into a Boolean.
    return provide();
  }

  /**
   * The holder class is loaded only on the first create call, so the shared instance is built
   * lazily and only once.
   */
  public static LiveFavoritesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Forwards to KeyModule.provide, which always returns true.
   */
  public static boolean provide() {
    return LiveFavoritesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final LiveFavoritesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LiveFavoritesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
