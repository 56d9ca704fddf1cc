/*
 * Builds HomeViewModel objects for the Dagger graph from seven providers kept in final fields. The
 * constructor or create() stores the providers, and each get() pulls one value from every provider
 * and passes them to newInstance, which calls the view model constructor directly. newInstance can
 * also be called with values that are already built, which skips the providers entirely.
 */
package com.dortanor.xtv.ui.home;

import android.app.Application;

import androidx.lifecycle.SavedStateHandle;

import com.dortanor.xtv.data.local.AppDatabase;
import com.dortanor.xtv.data.profiles.ContinuityRepository;
import com.dortanor.xtv.data.profiles.ProfilesRepository;
import com.dortanor.xtv.data.repository.ContentRepository;
import com.dortanor.xtv.data.repository.FavoritesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<ContentRepository> repositoryProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<AppDatabase> dbProvider;

  private final Provider<SavedStateHandle> savedProvider;

  private final Provider<ContinuityRepository> continuityProvider;

  private final Provider<ProfilesRepository> profilesProvider;

  public HomeViewModel_Factory(Provider<Application> applicationProvider,
      Provider<ContentRepository> repositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider, Provider<AppDatabase> dbProvider,
      Provider<SavedStateHandle> savedProvider, Provider<ContinuityRepository> continuityProvider,
      Provider<ProfilesRepository> profilesProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.dbProvider = dbProvider;
    this.savedProvider = savedProvider;
    this.continuityProvider = continuityProvider;
    this.profilesProvider = profilesProvider;
  }

  @Override
  public HomeViewModel get() {
    // Java evaluates arguments left to right, so the providers are asked in field order. If one
    // throws, the later providers are not called and no HomeViewModel is made. Every call builds a
    // new view model; whether the dependencies are shared depends on how each provider is bound.
    return newInstance(applicationProvider.get(), repositoryProvider.get(), favoritesRepositoryProvider.get(), dbProvider.get(), savedProvider.get(), continuityProvider.get(), profilesProvider.get());
  }

  /**
   * Has the same effect as the constructor and returns a new factory on every call rather than a
   * shared one.
   */
  public static HomeViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<ContentRepository> repositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider, Provider<AppDatabase> dbProvider,
      Provider<SavedStateHandle> savedProvider, Provider<ContinuityRepository> continuityProvider,
      Provider<ProfilesRepository> profilesProvider) {
    return new HomeViewModel_Factory(applicationProvider, repositoryProvider, favoritesRepositoryProvider, dbProvider, savedProvider, continuityProvider, profilesProvider);
  }

  /**
   * Arguments must follow the HomeViewModel constructor order: application, content repository,
   * favorites, database, saved state, continuity, profiles.
   */
  public static HomeViewModel newInstance(Application application, ContentRepository repository,
      FavoritesRepository favoritesRepository, AppDatabase db, SavedStateHandle saved,
      ContinuityRepository continuity, ProfilesRepository profiles) {
    return new HomeViewModel(application, repository, favoritesRepository, db, saved, continuity, profiles);
  }
}
