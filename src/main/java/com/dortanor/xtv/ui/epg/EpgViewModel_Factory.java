/*
 * Builds EpgViewModel instances for the dependency graph from six providers: the Application,
 * content repository, ContentGatewayV2, AppDatabase, a SavedStateHandle and the secure token
 * store. create and the constructor only keep the providers. get resolves all six and forwards
 * them to newInstance, which calls the EpgViewModel constructor. newInstance takes ready values,
 * so it can build a view model without any provider.
 */
package com.dortanor.xtv.ui.epg;

import android.app.Application;

import androidx.lifecycle.SavedStateHandle;

import com.dortanor.xtv.data.local.AppDatabase;
import com.dortanor.xtv.data.network.ContentGatewayV2;
import com.dortanor.xtv.data.repository.ContentRepository;
import com.dortanor.xtv.data.security.SecureTokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EpgViewModel_Factory implements Factory<EpgViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<ContentRepository> contentRepositoryProvider;

  private final Provider<ContentGatewayV2> contentGatewayProvider;

  private final Provider<AppDatabase> databaseProvider;

  /**
   * SavedStateHandle comes through a provider like the others, so each get() takes whatever handle
   * that binding yields at the moment of the call.
   */
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<SecureTokenStore> secureTokenStoreProvider;

  public EpgViewModel_Factory(Provider<Application> applicationProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<ContentGatewayV2> contentGatewayProvider,
      Provider<AppDatabase> databaseProvider, Provider<SavedStateHandle> savedStateProvider,
      Provider<SecureTokenStore> secureTokenStoreProvider) {
    this.applicationProvider = applicationProvider;
    this.contentRepositoryProvider = contentRepositoryProvider;
    this.contentGatewayProvider = contentGatewayProvider;
    this.databaseProvider = databaseProvider;
    this.savedStateProvider = savedStateProvider;
    this.secureTokenStoreProvider = secureTokenStoreProvider;
  }

  /**
   * Resolves every provider on each call and returns a new EpgViewModel each time; this factory
   * never caches one.
   */
  @Override
  public EpgViewModel get() {
    // Arguments are passed by position in constructor order: application, content repository,
    // gateway, database, saved state, token store.
    return newInstance(applicationProvider.get(), contentRepositoryProvider.get(), contentGatewayProvider.get(), databaseProvider.get(), savedStateProvider.get(), secureTokenStoreProvider.get());
  }

  /**
   * Same arguments and order as the constructor; a reordering here would bind the wrong provider
   * to each field of the same type.
   */
  public static EpgViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<ContentGatewayV2> contentGatewayProvider,
      Provider<AppDatabase> databaseProvider, Provider<SavedStateHandle> savedStateProvider,
      Provider<SecureTokenStore> secureTokenStoreProvider) {
    return new EpgViewModel_Factory(applicationProvider, contentRepositoryProvider, contentGatewayProvider, databaseProvider, savedStateProvider, secureTokenStoreProvider);
  }

  /**
   * Uses no providers, so the caller owns the lifetime of every argument passed in.
   */
  public static EpgViewModel newInstance(Application application,
      ContentRepository contentRepository, ContentGatewayV2 contentGateway, AppDatabase database,
      SavedStateHandle savedState, SecureTokenStore secureTokenStore) {
    return new EpgViewModel(application, contentRepository, contentGateway, database, savedState, secureTokenStore);
  }
}
