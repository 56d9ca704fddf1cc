/*
 * Builds MyXtvViewModel objects from four providers: Application, FavoritesRepository,
 * ContentRepository and AppDatabase. get() draws one value from each provider and forwards them to
 * newInstance, while create() wraps the constructor.
 */
package com.dortanor.xtv.ui.myxtv;

import android.app.Application;

import com.dortanor.xtv.data.local.AppDatabase;
import com.dortanor.xtv.data.repository.ContentRepository;
import com.dortanor.xtv.data.repository.FavoritesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MyXtvViewModel_Factory implements Factory<MyXtvViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<ContentRepository> contentRepositoryProvider;

  private final Provider<AppDatabase> databaseProvider;

  public MyXtvViewModel_Factory(Provider<Application> applicationProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<AppDatabase> databaseProvider) {
    this.applicationProvider = applicationProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.contentRepositoryProvider = contentRepositoryProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MyXtvViewModel get() {
    // Each call asks the four providers once, left to right, and returns a new view model. If any
    // provider throws, no view model is built.
    return newInstance(applicationProvider.get(), favoritesRepositoryProvider.get(), contentRepositoryProvider.get(), databaseProvider.get());
  }

  public static MyXtvViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<AppDatabase> databaseProvider) {
    return new MyXtvViewModel_Factory(applicationProvider, favoritesRepositoryProvider, contentRepositoryProvider, databaseProvider);
  }

  /**
   * Favorites comes before content here, unlike in the Home view model, to match the
   * MyXtvViewModel constructor. Callers must not reuse the Home argument order.
   */
  public static MyXtvViewModel newInstance(Application application,
      FavoritesRepository favoritesRepository, ContentRepository contentRepository,
      AppDatabase database) {
    return new MyXtvViewModel(application, favoritesRepository, contentRepository, database);
  }
}
