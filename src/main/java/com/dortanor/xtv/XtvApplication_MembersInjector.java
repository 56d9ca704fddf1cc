/*
 * Injects a NetworkFactory into XtvApplication's networkFactory field, calling the provider once
 * for each injectMembers call.
 */
package com.dortanor.xtv;

import com.dortanor.xtv.data.network.NetworkFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class XtvApplication_MembersInjector implements MembersInjector<XtvApplication> {
  private final Provider<NetworkFactory> networkFactoryProvider;

  public XtvApplication_MembersInjector(Provider<NetworkFactory> networkFactoryProvider) {
    this.networkFactoryProvider = networkFactoryProvider;
  }

  public static MembersInjector<XtvApplication> create(
      Provider<NetworkFactory> networkFactoryProvider) {
    return new XtvApplication_MembersInjector(networkFactoryProvider);
  }

  @Override
  public void injectMembers(XtvApplication instance) {
    injectNetworkFactory(instance, networkFactoryProvider.get());
  }

  public static void injectNetworkFactory(XtvApplication instance, NetworkFactory networkFactory) {
    // Static, so generated code can set the field without a provider; the field must stay
    // non-private for this direct write.
    instance.networkFactory = networkFactory;
  }
}
