/*
 * Declares the one injection method that SingletonC implements to fill XtvApplication's fields.
 */
package com.dortanor.xtv;

public interface XtvApplication_GeneratedInjector {
  void injectXtvApplication(XtvApplication xtvApplication);
}
