/*
 * Fills ten fields of a MainActivity, covering playback, auth, networking, token storage, provider
 * connection, profiles, reactions, handoff, continuity and content, from one Provider each. The
 * constructor and create only hold the providers. injectMembers then resolves each provider in a
 * fixed order and passes each result to a matching static setter. The setters write one field each
 * and can be used alone without touching any provider.
 */
package com.dortanor.xtv.ui;

import com.dortanor.xtv.data.network.NetworkFactory;
import com.dortanor.xtv.data.profiles.ContinuityRepository;
import com.dortanor.xtv.data.profiles.HandoffReceiver;
import com.dortanor.xtv.data.profiles.ProfilesRepository;
import com.dortanor.xtv.data.profiles.ReactionsRepository;
import com.dortanor.xtv.data.repository.AuthRepository;
import com.dortanor.xtv.data.repository.ContentRepository;
import com.dortanor.xtv.data.repository.ProviderConnectionRepository;
import com.dortanor.xtv.data.security.SecureTokenStore;
import com.dortanor.xtv.player.PlaybackCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Holds no state besides the providers, so one injector can fill any number of MainActivity
 * instances.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<PlaybackCoordinator> playbackCoordinatorProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<NetworkFactory> networkFactoryProvider;

  private final Provider<SecureTokenStore> secureTokenStoreProvider;

  private final Provider<ProviderConnectionRepository> providerConnectionProvider;

  private final Provider<ProfilesRepository> profilesRepositoryProvider;

  private final Provider<ReactionsRepository> reactionsRepositoryProvider;

  private final Provider<HandoffReceiver> handoffReceiverProvider;

  private final Provider<ContinuityRepository> continuityRepositoryProvider;

  private final Provider<ContentRepository> contentRepositoryProvider;

  /**
   * Keeps the providers unresolved, so building this injector never creates a dependency; a
   * dependency is created or fetched only when injectMembers calls get().
   */
  public MainActivity_MembersInjector(Provider<PlaybackCoordinator> playbackCoordinatorProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<NetworkFactory> networkFactoryProvider,
      Provider<SecureTokenStore> secureTokenStoreProvider,
      Provider<ProviderConnectionRepository> providerConnectionProvider,
      Provider<ProfilesRepository> profilesRepositoryProvider,
      Provider<ReactionsRepository> reactionsRepositoryProvider,
      Provider<HandoffReceiver> handoffReceiverProvider,
      Provider<ContinuityRepository> continuityRepositoryProvider,
      Provider<ContentRepository> contentRepositoryProvider) {
    this.playbackCoordinatorProvider = playbackCoordinatorProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.networkFactoryProvider = networkFactoryProvider;
    this.secureTokenStoreProvider = secureTokenStoreProvider;
    this.providerConnectionProvider = providerConnectionProvider;
    this.profilesRepositoryProvider = profilesRepositoryProvider;
    this.reactionsRepositoryProvider = reactionsRepositoryProvider;
    this.handoffReceiverProvider = handoffReceiverProvider;
    this.continuityRepositoryProvider = continuityRepositoryProvider;
    this.contentRepositoryProvider = contentRepositoryProvider;
  }

  /**
   * Static entry point that forwards to the constructor; its parameter order must match the
   * constructor's, since all arguments are passed by position and several share no type that would
   * catch a swap.
   */
  public static MembersInjector<MainActivity> create(
      Provider<PlaybackCoordinator> playbackCoordinatorProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<NetworkFactory> networkFactoryProvider,
      Provider<SecureTokenStore> secureTokenStoreProvider,
      Provider<ProviderConnectionRepository> providerConnectionProvider,
      Provider<ProfilesRepository> profilesRepositoryProvider,
      Provider<ReactionsRepository> reactionsRepositoryProvider,
      Provider<HandoffReceiver> handoffReceiverProvider,
      Provider<ContinuityRepository> continuityRepositoryProvider,
      Provider<ContentRepository> contentRepositoryProvider) {
    return new MainActivity_MembersInjector(playbackCoordinatorProvider, authRepositoryProvider, networkFactoryProvider, secureTokenStoreProvider, providerConnectionProvider, profilesRepositoryProvider, reactionsRepositoryProvider, handoffReceiverProvider, continuityRepositoryProvider, contentRepositoryProvider);
  }

  /**
   * Each call resolves every provider again, so whether two activities share an instance depends
   * on how each binding is scoped, not on this class.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    // Fields are set top to bottom; if a get() throws, the fields before it are already set and
    // the rest keep their old values.
    injectPlaybackCoordinator(instance, playbackCoordinatorProvider.get());
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectNetworkFactory(instance, networkFactoryProvider.get());
    injectSecureTokenStore(instance, secureTokenStoreProvider.get());
    // The provider for ProviderConnectionRepository fills the field named providerConnection, not
    // a field named after the type.
    injectProviderConnection(instance, providerConnectionProvider.get());
    injectProfilesRepository(instance, profilesRepositoryProvider.get());
    injectReactionsRepository(instance, reactionsRepositoryProvider.get());
    // Each line pairs one provider with its own setter; adding a field needs a new provider,
    // constructor and create parameter, a setter and a line here, or the field stays unset.
    injectHandoffReceiver(instance, handoffReceiverProvider.get());
    injectContinuityRepository(instance, continuityRepositoryProvider.get());
    injectContentRepository(instance, contentRepositoryProvider.get());
  }

  /**
   * Plain field write with no checks; a null argument leaves the field null.
   */
  public static void injectPlaybackCoordinator(MainActivity instance,
      PlaybackCoordinator playbackCoordinator) {
    instance.playbackCoordinator = playbackCoordinator;
  }

  public static void injectAuthRepository(MainActivity instance, AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectNetworkFactory(MainActivity instance, NetworkFactory networkFactory) {
    instance.networkFactory = networkFactory;
  }

  public static void injectSecureTokenStore(MainActivity instance,
      SecureTokenStore secureTokenStore) {
    instance.secureTokenStore = secureTokenStore;
  }

  /**
   * Target field is providerConnection even though its type is ProviderConnectionRepository.
   */
  public static void injectProviderConnection(MainActivity instance,
      ProviderConnectionRepository providerConnection) {
    instance.providerConnection = providerConnection;
  }

  public static void injectProfilesRepository(MainActivity instance,
      ProfilesRepository profilesRepository) {
    instance.profilesRepository = profilesRepository;
  }

  public static void injectReactionsRepository(MainActivity instance,
      ReactionsRepository reactionsRepository) {
    instance.reactionsRepository = reactionsRepository;
  }

  public static void injectHandoffReceiver(MainActivity instance, HandoffReceiver handoffReceiver) {
    instance.handoffReceiver = handoffReceiver;
  }

  public static void injectContinuityRepository(MainActivity instance,
      ContinuityRepository continuityRepository) {
    instance.continuityRepository = continuityRepository;
  }

  /**
   * Last setter in the chain; like the others it has no effect on the remaining fields.
   */
  public static void injectContentRepository(MainActivity instance,
      ContentRepository contentRepository) {
    instance.contentRepository = contentRepository;
  }
}
