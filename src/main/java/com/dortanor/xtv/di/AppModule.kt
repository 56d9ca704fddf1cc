/*
 * Builds the app's dependency graph as Dagger singleton providers. A secure token store feeds one
 * network factory, and that factory creates every gateway the repositories wrap. Local state comes
 * from the Room database and outbox and reaction stores built from the application context.
 * ContinuityRepository exposes a mutable afterHydrate hook. The profile items provider sets it to
 * sync favorites, and the reactions provider then wraps that hook so reactions are pulled after
 * the sync.
 */
package com.dortanor.xtv.di

import android.content.Context
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.local.RoomFavoritesPort
import com.dortanor.xtv.data.network.ContentGatewayV2
import com.dortanor.xtv.data.network.NetworkFactory
import com.dortanor.xtv.data.network.PairingGatewayV2
import com.dortanor.xtv.data.network.ProfilesGatewayV2
import com.dortanor.xtv.data.network.ProviderDirectClient
import com.dortanor.xtv.data.profiles.ActiveProfileScope
import com.dortanor.xtv.data.profiles.ContinuityRepository
import com.dortanor.xtv.data.profiles.PrefsOutboxStore
import com.dortanor.xtv.data.profiles.PrefsReactionStore
import com.dortanor.xtv.data.profiles.ProfileItemsRepository
import com.dortanor.xtv.data.profiles.ProfilesRepository
import com.dortanor.xtv.data.profiles.ReactionsRepository
import com.dortanor.xtv.data.profiles.ScopedContinuityOutbox
import com.dortanor.xtv.data.repository.AuthRepository
import com.dortanor.xtv.data.repository.AuthRepositoryImpl
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.data.repository.ContentRepositoryImpl
import com.dortanor.xtv.data.repository.FavoritesRepository
import com.dortanor.xtv.data.repository.FavoritesRepositoryImpl
import com.dortanor.xtv.data.repository.ProviderConnectionRepository
import com.dortanor.xtv.data.security.SecureTokenStore
import com.dortanor.xtv.player.PlaybackCoordinator
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

/**
 * Módulo de inyección de dependencias
 * Provee los repositorios y servicios necesarios para V2
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Almacén seguro de tokens de autenticación.
     */
    @Provides
    @Singleton
    fun provideSecureTokenStore(@ApplicationContext context: Context): SecureTokenStore {
        // A single instance is shared by the network factory and the auth repository, so both work
        // with the same stored tokens.
        return SecureTokenStore(context)
    }

    /**
     * Fábrica de redes para comunicación V2.
     */
    @Provides
    @Singleton
    fun provideNetworkFactory(secureTokenStore: SecureTokenStore): NetworkFactory {
        // Every gateway below comes from this one factory, so all of them are built around the
        // same token store.
        return NetworkFactory(secureTokenStore)
    }

    /**
     * Gateway de emparejamiento (pairing) para V2.
     */
    @Provides
    @Singleton
    fun providePairingGateway(networkFactory: NetworkFactory): PairingGatewayV2 {
        return networkFactory.createPairingGateway()
    }

    /**
     * Gateway de contenido para V2.
     */
    @Provides
    @Singleton
    fun provideContentGateway(networkFactory: NetworkFactory): ContentGatewayV2 {
        return networkFactory.createContentGateway()
    }

    /**
     * Gateway de perfiles/continuidad/reacciones para V2.
     */
    @Provides
    @Singleton
    fun provideProfilesGateway(networkFactory: NetworkFactory): ProfilesGatewayV2 {
        // This one profiles gateway is shared by the profiles, continuity and profile items
        // repositories.
        return networkFactory.createProfilesGateway()
    }

    /**
     * Capa de datos de perfiles.
     */
    @Provides
    @Singleton
    fun provideProfilesRepository(gateway: ProfilesGatewayV2): ProfilesRepository =
        ProfilesRepository(gateway)

    /**
     * Capa de datos de progreso/continuidad con outbox persistente.
     */
    @Provides
    @Singleton
    fun provideContinuityRepository(
        gateway: ProfilesGatewayV2,
        @ApplicationContext context: Context
    ): ContinuityRepository =
        ContinuityRepository(gateway, ScopedContinuityOutbox(PrefsOutboxStore(context)))

    /**
     * Acceso al modo directo de proveedor.
     */
    @Provides
    @Singleton
    fun provideProviderConnection(networkFactory: NetworkFactory): ProviderConnectionRepository =
        ProviderConnectionRepository(
            networkFactory.createProviderAccessGateway(),
            ProviderDirectClient(networkFactory.publicClient)
        )

    /**
     * Repositorio de autenticación V2.
     */
    @Provides
    @Singleton
    fun provideAuthRepository(
        pairingGateway: PairingGatewayV2,
        secureTokenStore: SecureTokenStore,
        networkFactory: NetworkFactory
    ): AuthRepository {
        // Auth receives the same pairing gateway, token store and factory that the rest of the
        // graph uses.
        return AuthRepositoryImpl(pairingGateway, secureTokenStore, networkFactory)
    }

    /**
     * PlaybackCoordinator - Singleton
     * Obtiene la instancia singleton con el contexto de la aplicación
     */
    @Provides
    @Singleton
    fun providePlaybackCoordinator(@ApplicationContext context: Context): PlaybackCoordinator {
        // Delegates to the coordinator's own getInstance, so the graph holds whatever instance
        // that call returns for the application context.
        return PlaybackCoordinator.getInstance(context)
    }

    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase {
        // The database also comes from its own getInstance rather than being built here.
        return AppDatabase.getInstance(context)
    }

    @Provides
    @Singleton
    fun provideContentRepository(
        contentGateway: ContentGatewayV2,
        database: AppDatabase,
        @ApplicationContext context: Context
    ): ContentRepository {
        // Content combines the remote gateway with the Room database and the application's cache
        // directory.
        return ContentRepositoryImpl(
            gateway = contentGateway,
            database = database,
            cacheDir = context.cacheDir
        )
    }

    @Provides
    @Singleton
    fun provideProfileItemsRepository(
        gateway: ProfilesGatewayV2,
        database: AppDatabase,
        continuity: ContinuityRepository,
        @ApplicationContext context: Context
    ): ProfileItemsRepository {
        // Local favorites are read through the database's favorites DAO, which the favorites
        // repository below also uses.
        val favoritesPort = RoomFavoritesPort(database.favoritesDao())
        // Items use their own outbox store named "xtv_items_outbox", kept apart from the
        // continuity outbox. The scope lambda reads ActiveProfileScope.id on every call, so a
        // profile switch is seen without rebuilding the repository.
        val items = ProfileItemsRepository(
            gateway,
            ScopedContinuityOutbox(PrefsOutboxStore(context, "xtv_items_outbox")),
            scopeProvider = { ActiveProfileScope.id },
            defaultPayloadFor = { type, kind, key ->
                if (type == "FAVORITE") {
                    // Only "FAVORITE" items resolve locally. If localKind returns null or no
                    // stored favorite matches the key, the result is null. Otherwise a payload is
                    // built from the stored title and poster. Any other type yields null.
                    ProfileItemsRepository.localKind(kind)
                        ?.let { favoritesPort.get(it, key) }
                        ?.let { ProfileItemsRepository.buildPayload(it.title, it.poster) }
                } else null
            }
        )
        // Tras hidratar la continuidad, los favoritos locales se
        // sincronizan con la lista remota.
        continuity.afterHydrate = {
            items.syncFavorites(favoritesPort)
        }
        return items
    }

    @Provides
    @Singleton
    fun provideReactionsRepository(
        items: ProfileItemsRepository,
        continuity: ContinuityRepository,
        @ApplicationContext context: Context
    ): ReactionsRepository {
        // Reactions read the active profile scope lazily in the same way as items.
        val reactions = ReactionsRepository(
            items,
            PrefsReactionStore(context),
            profileProvider = { ActiveProfileScope.id }
        )
        // This provider depends on ProfileItemsRepository, so Dagger always runs the items
        // provider first. That means prior already holds the favorites-sync hook at this point.
        // Assigning without capturing it would drop that sync.
        val prior = continuity.afterHydrate
        // After hydration, favorites sync runs first and then reactions pull. If no earlier hook
        // exists, ?.invoke skips it and only the pull runs.
        continuity.afterHydrate = {
            prior?.invoke()
            reactions.pull()
        }
        return reactions
    }

    @Provides
    @Singleton
    fun provideFavoritesRepository(
        database: AppDatabase,
        items: ProfileItemsRepository
    ): FavoritesRepository {
        // Favorites pair the local DAO with the profile items repository, which is the same
        // singleton that the hooks above sync through.
        return FavoritesRepositoryImpl(database.favoritesDao(), items)
    }
}
