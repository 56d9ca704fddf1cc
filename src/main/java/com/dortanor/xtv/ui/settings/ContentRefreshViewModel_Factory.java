/*
 * Builds ContentRefreshViewModel instances for Dagger from a ContentGatewayV2 provider and a
 * ProviderConnectionRepository provider. Unlike the search and series factories, it passes no
 * Application in. Each get() pulls both dependencies anew and constructs a fresh view model.
 * create() just captures the providers, and newInstance() serves callers that already hold both
 * objects.
 */
package com.dortanor.xtv.ui.settings;

import com.dortanor.xtv.data.network.ContentGatewayV2;
import com.dortanor.xtv.data.repository.ProviderConnectionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContentRefreshViewModel_Factory implements Factory<ContentRefreshViewModel> {
  private final Provider<ContentGatewayV2> gatewayProvider;

  private final Provider<ProviderConnectionRepository> providerConnectionProvider;

  public ContentRefreshViewModel_Factory(Provider<ContentGatewayV2> gatewayProvider,
      Provider<ProviderConnectionRepository> providerConnectionProvider) {
    this.gatewayProvider = gatewayProvider;
    this.providerConnectionProvider = providerConnectionProvider;
  }

  @Override
  public ContentRefreshViewModel get() {
    // The gateway is requested before the connection repository, since Java evaluates arguments
    // left to right.
    return newInstance(gatewayProvider.get(), providerConnectionProvider.get());
  }

  public static ContentRefreshViewModel_Factory create(
      Provider<ContentGatewayV2> gatewayProvider,
      Provider<ProviderConnectionRepository> providerConnectionProvider) {
    return new ContentRefreshViewModel_Factory(gatewayProvider, providerConnectionProvider);
  }

  public static ContentRefreshViewModel newInstance(ContentGatewayV2 gateway,
      ProviderConnectionRepository providerConnection) {
    return new ContentRefreshViewModel(gateway, providerConnection);
  }
}
