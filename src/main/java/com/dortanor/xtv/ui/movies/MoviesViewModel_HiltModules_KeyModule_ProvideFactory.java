/*
 * Supplies the true flag from MoviesViewModel_HiltModules.KeyModule as a Dagger Factory. The flag
 * never changes, so every create() call gets the same shared instance.
 */
package com.dortanor.xtv.ui.movies;

import dagger.internal.Factory;

public final class MoviesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MoviesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MoviesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM runs this initializer only when create() first reads INSTANCE, and only once.
   */
  private static final class InstanceHolder {
    private static final MoviesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MoviesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
