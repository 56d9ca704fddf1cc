/*
 * Exposes the constant true from SeriesViewModel_HiltModules.KeyModule as a Dagger factory.
 * create() always returns one shared instance, which the JVM builds when InstanceHolder is first
 * touched, and get() boxes the primitive result into a Boolean.
 */
package com.dortanor.xtv.ui.series;

import dagger.internal.Factory;

public final class SeriesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  public SeriesViewModel_HiltModules_KeyModule_ProvideFactory() {
  }

  @Override
  public Boolean get() {
    return provide();
  }

  public static SeriesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SeriesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final SeriesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SeriesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
