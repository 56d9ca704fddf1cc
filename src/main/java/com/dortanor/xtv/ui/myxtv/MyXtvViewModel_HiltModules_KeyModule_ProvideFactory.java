/*
 * Wraps MyXtvViewModel_HiltModules.KeyModule.provide() as a Dagger Factory of Boolean; both get()
 * and the static provide() return true.
 */
package com.dortanor.xtv.ui.myxtv;

import dagger.internal.Factory;

public final class MyXtvViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MyXtvViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MyXtvViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder once, when create() first reads INSTANCE, so every caller
   * shares one factory.
   */
  private static final class InstanceHolder {
    private static final MyXtvViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MyXtvViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
