/*
 * Declares the method a component calls to fill a MainActivity's injected fields.
 */
package com.dortanor.xtv.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
