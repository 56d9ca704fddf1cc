/*
 * Builds SearchViewModel instances for Dagger. Each get() call asks both providers for their
 * current objects and passes them to the view model's constructor, so every call yields a new view
 * model and nothing is cached here. create() only wraps the providers, while newInstance() skips
 * them when the caller already holds the application and repository.
 */
package com.dortanor.xtv.ui.search;

import android.app.Application;

import com.dortanor.xtv.data.repository.ContentRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<ContentRepository> repositoryProvider;

  public SearchViewModel_Factory(Provider<Application> applicationProvider,
      Provider<ContentRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SearchViewModel get() {
    // Java evaluates arguments left to right, so the application is fetched before the repository.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static SearchViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<ContentRepository> repositoryProvider) {
    return new SearchViewModel_Factory(applicationProvider, repositoryProvider);
  }

  public static SearchViewModel newInstance(Application application,
      ContentRepository repository) {
    return new SearchViewModel(application, repository);
  }
}
