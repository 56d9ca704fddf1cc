/*
 * Builds LiveFavoritesViewModel instances from one FavoritesRepository provider. get resolves the
 * provider and calls newInstance; create and the constructor only store it.
 */
package com.dortanor.xtv.ui.epg;

import com.dortanor.xtv.data.repository.FavoritesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LiveFavoritesViewModel_Factory implements Factory<LiveFavoritesViewModel> {
  private final Provider<FavoritesRepository> repositoryProvider;

  public LiveFavoritesViewModel_Factory(Provider<FavoritesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Resolves the repository again on every call, and each call returns a new view model.
   */
  @Override
  public LiveFavoritesViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static LiveFavoritesViewModel_Factory create(
      Provider<FavoritesRepository> repositoryProvider) {
    return new LiveFavoritesViewModel_Factory(repositoryProvider);
  }

  /**
   * Takes a ready repository, so it can build the view model without any provider.
   */
  public static LiveFavoritesViewModel newInstance(FavoritesRepository repository) {
    return new LiveFavoritesViewModel(repository);
  }
}
