/*
 * Registers MyXtvViewModel for Hilt's view model lookup. BindsModule binds the injected
 * MyXtvViewModel into the ViewModel map under its class key, and KeyModule sets true under that
 * key to mark the class as present.
 */
package com.dortanor.xtv.ui.myxtv;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MyXtvViewModel_HiltModules {
  private MyXtvViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MyXtvViewModel.class)
    public abstract ViewModel binds(MyXtvViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MyXtvViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
