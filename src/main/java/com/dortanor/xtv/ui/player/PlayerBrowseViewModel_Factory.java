/*
 * Creates PlayerBrowseViewModel objects from an Application provider and a ContentRepository
 * provider. get() resolves both, the application first, and passes them to newInstance, which
 * calls the constructor. create() returns a new factory each time.
 */
package com.dortanor.xtv.ui.player;

import android.app.Application;

import com.dortanor.xtv.data.repository.ContentRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayerBrowseViewModel_Factory implements Factory<PlayerBrowseViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<ContentRepository> repositoryProvider;

  public PlayerBrowseViewModel_Factory(Provider<Application> applicationProvider,
      Provider<ContentRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PlayerBrowseViewModel get() {
    // Nothing is cached, so each call builds a fresh view model. If the application provider
    // throws, the repository provider is never asked.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static PlayerBrowseViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<ContentRepository> repositoryProvider) {
    return new PlayerBrowseViewModel_Factory(applicationProvider, repositoryProvider);
  }

  public static PlayerBrowseViewModel newInstance(Application application,
      ContentRepository repository) {
    return new PlayerBrowseViewModel(application, repository);
  }
}
