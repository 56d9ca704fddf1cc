/*
 * Declares the method a component calls to fill an AuthActivity's injected fields.
 */
package com.dortanor.xtv.ui;

public interface AuthActivity_GeneratedInjector {
  void injectAuthActivity(AuthActivity authActivity);
}
