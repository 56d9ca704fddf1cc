/*
 * Builds XtvProfilesViewModel instances for Dagger from a single ProfilesGatewayV2 provider. Every
 * get() fetches the gateway from the provider and constructs a new view model, with nothing
 * cached. create() stores the provider, and newInstance() builds the view model from a gateway the
 * caller already holds.
 */
package com.dortanor.xtv.ui.settings;

import com.dortanor.xtv.data.network.ProfilesGatewayV2;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class XtvProfilesViewModel_Factory implements Factory<XtvProfilesViewModel> {
  private final Provider<ProfilesGatewayV2> gatewayProvider;

  public XtvProfilesViewModel_Factory(Provider<ProfilesGatewayV2> gatewayProvider) {
    this.gatewayProvider = gatewayProvider;
  }

  @Override
  public XtvProfilesViewModel get() {
    return newInstance(gatewayProvider.get());
  }

  public static XtvProfilesViewModel_Factory create(Provider<ProfilesGatewayV2> gatewayProvider) {
    return new XtvProfilesViewModel_Factory(gatewayProvider);
  }

  public static XtvProfilesViewModel newInstance(ProfilesGatewayV2 gateway) {
    return new XtvProfilesViewModel(gateway);
  }
}
