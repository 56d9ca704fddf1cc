/*
 * Creates MoviesViewModel objects from three providers: an Application, a ContentRepository and a
 * SecureTokenStore. get() resolves each provider in turn and hands the values to newInstance,
 * which calls the constructor. create() is a static way to get a new factory.
 */
package com.dortanor.xtv.ui.movies;

import android.app.Application;

import com.dortanor.xtv.data.repository.ContentRepository;
import com.dortanor.xtv.data.security.SecureTokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MoviesViewModel_Factory implements Factory<MoviesViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<ContentRepository> repositoryProvider;

  private final Provider<SecureTokenStore> secureTokenStoreProvider;

  public MoviesViewModel_Factory(Provider<Application> applicationProvider,
      Provider<ContentRepository> repositoryProvider,
      Provider<SecureTokenStore> secureTokenStoreProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
    this.secureTokenStoreProvider = secureTokenStoreProvider;
  }

  @Override
  public MoviesViewModel get() {
    // Providers are called left to right, so a failure in one stops the rest and no view model is
    // built. Each call returns a separate MoviesViewModel.
    return newInstance(applicationProvider.get(), repositoryProvider.get(), secureTokenStoreProvider.get());
  }

  public static MoviesViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<ContentRepository> repositoryProvider,
      Provider<SecureTokenStore> secureTokenStoreProvider) {
    return new MoviesViewModel_Factory(applicationProvider, repositoryProvider, secureTokenStoreProvider);
  }

  public static MoviesViewModel newInstance(Application application, ContentRepository repository,
      SecureTokenStore secureTokenStore) {
    return new MoviesViewModel(application, repository, secureTokenStore);
  }
}
