/*
 * Fills an AuthActivity's authRepository field from a Provider. injectMembers resolves the
 * provider once per call and passes the result to the static injectAuthRepository, which can also
 * be called on its own with an instance already in hand.
 */
package com.dortanor.xtv.ui;

import com.dortanor.xtv.data.repository.AuthRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AuthActivity_MembersInjector implements MembersInjector<AuthActivity> {
  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * Only stores the provider; nothing is resolved until injectMembers runs.
   */
  public AuthActivity_MembersInjector(Provider<AuthRepository> authRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
  }

  public static MembersInjector<AuthActivity> create(
      Provider<AuthRepository> authRepositoryProvider) {
    return new AuthActivity_MembersInjector(authRepositoryProvider);
  }

  @Override
  public void injectMembers(AuthActivity instance) {
    injectAuthRepository(instance, authRepositoryProvider.get());
  }

  /**
   * Assigns the field directly, so the field cannot be private; no null check is made on either
   * argument.
   */
  public static void injectAuthRepository(AuthActivity instance, AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }
}
