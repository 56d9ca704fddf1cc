/*
 * Builds SettingsProfilesViewModel instances for Dagger from one ProfilesRepository provider.
 * get() asks the provider on every call and builds a new view model each time; whether the
 * repository itself is shared depends on how that provider is bound. create() wraps the provider,
 * and newInstance() takes the repository directly.
 */
package com.dortanor.xtv.ui.settings;

import com.dortanor.xtv.data.profiles.ProfilesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsProfilesViewModel_Factory implements Factory<SettingsProfilesViewModel> {
  private final Provider<ProfilesRepository> repositoryProvider;

  public SettingsProfilesViewModel_Factory(Provider<ProfilesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SettingsProfilesViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static SettingsProfilesViewModel_Factory create(
      Provider<ProfilesRepository> repositoryProvider) {
    return new SettingsProfilesViewModel_Factory(repositoryProvider);
  }

  public static SettingsProfilesViewModel newInstance(ProfilesRepository repository) {
    return new SettingsProfilesViewModel(repository);
  }
}
