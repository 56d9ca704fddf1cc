/*
 * Builds SeriesViewModel instances for Dagger from three providers: the application, the content
 * repository and the secure token store. get() asks each provider for its object on every call and
 * hands all three to the constructor, so no view model is cached here. create() only stores the
 * providers, while newInstance() takes the three objects directly for callers that already have
 * them.
 */
package com.dortanor.xtv.ui.series;

import android.app.Application;

import com.dortanor.xtv.data.repository.ContentRepository;
import com.dortanor.xtv.data.security.SecureTokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SeriesViewModel_Factory implements Factory<SeriesViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<ContentRepository> repositoryProvider;

  private final Provider<SecureTokenStore> secureTokenStoreProvider;

  public SeriesViewModel_Factory(Provider<Application> applicationProvider,
      Provider<ContentRepository> repositoryProvider,
      Provider<SecureTokenStore> secureTokenStoreProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
    this.secureTokenStoreProvider = secureTokenStoreProvider;
  }

  @Override
  public SeriesViewModel get() {
    // Arguments are evaluated left to right, so the providers are queried in the order
    // application, repository, token store.
    return newInstance(applicationProvider.get(), repositoryProvider.get(), secureTokenStoreProvider.get());
  }

  public static SeriesViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<ContentRepository> repositoryProvider,
      Provider<SecureTokenStore> secureTokenStoreProvider) {
    return new SeriesViewModel_Factory(applicationProvider, repositoryProvider, secureTokenStoreProvider);
  }

  public static SeriesViewModel newInstance(Application application, ContentRepository repository,
      SecureTokenStore secureTokenStore) {
    return new SeriesViewModel(application, repository, secureTokenStore);
  }
}
