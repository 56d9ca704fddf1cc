/*
 * Defines the Dagger component tree for the app as a chain of parent and child components.
 * SingletonC is the root @Component. Each builder module names one subcomponent and binds the
 * framework's generic builder type to that subcomponent's Builder, so installing the module in a
 * parent makes the child reachable from it. The tree runs from SingletonC to ActivityRetainedC and
 * ServiceC, then from ActivityRetainedC to ActivityC and ViewModelC, from ActivityC to FragmentC
 * and ViewC, and from FragmentC to ViewWithFragmentC. The interfaces each component implements are
 * the injection and entry-point methods callers can use at that level.
 */
package com.dortanor.xtv;

import com.dortanor.xtv.di.AppModule;
import com.dortanor.xtv.player.PlaybackCoordinator;
import com.dortanor.xtv.ui.AuthActivity_GeneratedInjector;
import com.dortanor.xtv.ui.MainActivity_GeneratedInjector;
import com.dortanor.xtv.ui.epg.EpgViewModel_HiltModules;
import com.dortanor.xtv.ui.epg.LiveFavoritesViewModel_HiltModules;
import com.dortanor.xtv.ui.home.HomeViewModel_HiltModules;
import com.dortanor.xtv.ui.movies.MoviesViewModel_HiltModules;
import com.dortanor.xtv.ui.myxtv.MyXtvViewModel_HiltModules;
import com.dortanor.xtv.ui.player.PlayerBrowseViewModel_HiltModules;
import com.dortanor.xtv.ui.search.SearchViewModel_HiltModules;
import com.dortanor.xtv.ui.series.SeriesViewModel_HiltModules;
import com.dortanor.xtv.ui.settings.ContentRefreshViewModel_HiltModules;
import com.dortanor.xtv.ui.settings.SettingsProfilesViewModel_HiltModules;
import com.dortanor.xtv.ui.settings.XtvProfilesViewModel_HiltModules;
import com.dortanor.xtv.ui.sports.SportsViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class XtvApplication_HiltComponents {
  /**
   * Never instantiated; the class only groups the nested components and modules.
   */
  private XtvApplication_HiltComponents() {
  }

  /**
   * Leaf of the tree: it installs no modules and declares no children, so it sees only the
   * bindings it inherits from FragmentC and above.
   */
  @Subcomponent
  public static abstract class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * ViewWithFragmentCBuilderModule binds this as ViewWithFragmentComponentBuilder, which is how
     * callers reach it without naming this type.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC. Installing ViewWithFragmentCBuilderModule makes ViewWithFragmentC its
   * child; without that module, the ViewWithFragmentComponentBuilderEntryPoint it implements could
   * not be satisfied. It implements no fragment injector interface, so no fragment gets members
   * injected through it.
   */
  @Subcomponent(
      modules = {
          XtvApplication_HiltComponents.ViewWithFragmentCBuilderModule.class
      }
  )
  public static abstract class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC with no modules of its own, so views get only activity-level and wider
   * bindings.
   */
  @Subcomponent
  public static abstract class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Holds one BindsModule for each of the twelve view models. Each one has its KeyModule
   * counterpart in ActivityRetainedC, so adding or removing a view model means editing both lists
   * together.
   */
  @Subcomponent(
      modules = {
          ContentRefreshViewModel_HiltModules.BindsModule.class,
          EpgViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          LiveFavoritesViewModel_HiltModules.BindsModule.class,
          MoviesViewModel_HiltModules.BindsModule.class,
          MyXtvViewModel_HiltModules.BindsModule.class,
          PlayerBrowseViewModel_HiltModules.BindsModule.class,
          SearchViewModel_HiltModules.BindsModule.class,
          SeriesViewModel_HiltModules.BindsModule.class,
          SettingsProfilesViewModel_HiltModules.BindsModule.class,
          SportsViewModel_HiltModules.BindsModule.class,
          XtvProfilesViewModel_HiltModules.BindsModule.class
      }
  )
  public static abstract class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Child of ActivityRetainedC; its two builder modules make FragmentC and ViewC its children. The
   * two activity injectors it implements name the activities whose members are injected from this
   * scope.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          XtvApplication_HiltComponents.FragmentCBuilderModule.class,
          XtvApplication_HiltComponents.ViewCBuilderModule.class
      }
  )
  public static abstract class ActivityC implements AuthActivity_GeneratedInjector, MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Child of SingletonC. It carries every view model's KeyModule plus the lifecycle and
   * SavedStateHandle modules, and through its two builder modules it parents both ActivityC and
   * ViewModelC. Both of those therefore inherit the bindings from this retained scope and above.
   */
  @Subcomponent(
      modules = {
          ContentRefreshViewModel_HiltModules.KeyModule.class,
          EpgViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          LiveFavoritesViewModel_HiltModules.KeyModule.class,
          MoviesViewModel_HiltModules.KeyModule.class,
          MyXtvViewModel_HiltModules.KeyModule.class,
          PlayerBrowseViewModel_HiltModules.KeyModule.class,
          SearchViewModel_HiltModules.KeyModule.class,
          SeriesViewModel_HiltModules.KeyModule.class,
          SettingsProfilesViewModel_HiltModules.KeyModule.class,
          SportsViewModel_HiltModules.KeyModule.class,
          XtvApplication_HiltComponents.ActivityCBuilderModule.class,
          XtvApplication_HiltComponents.ViewModelCBuilderModule.class,
          XtvProfilesViewModel_HiltModules.KeyModule.class
      }
  )
  public static abstract class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Child of SingletonC with no modules and no injector interfaces, so no service has members
   * injected through it.
   */
  @Subcomponent
  public static abstract class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          XtvApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          XtvApplication_HiltComponents.ServiceCBuilderModule.class
      }
  )
  @Singleton
  public static abstract class SingletonC implements XtvApplication_GeneratedInjector, PlaybackCoordinator.PlaybackCoordinatorEntryPoint, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }

  @Module(
      subcomponents = XtvApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Requests for ViewWithFragmentComponentBuilder resolve to ViewWithFragmentC.Builder; Dagger
     * implements this method, and it is never called directly.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(
        XtvApplication_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, so every FragmentC is built from an ActivityC and inherits its
   * bindings.
   */
  @Module(
      subcomponents = XtvApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(XtvApplication_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * Also installed in ActivityC, which makes ViewC and FragmentC siblings, so a plain view never
   * sees fragment-level bindings.
   */
  @Module(
      subcomponents = XtvApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(XtvApplication_HiltComponents.ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC rather than ActivityC, so ViewModelC sits beside ActivityC and
   * cannot see activity-level bindings.
   */
  @Module(
      subcomponents = XtvApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(XtvApplication_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC; ActivityC is the only route below it to fragments and views.
   */
  @Module(
      subcomponents = XtvApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(XtvApplication_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Installed in SingletonC, which makes ActivityRetainedC the ancestor of every activity,
   * fragment, view and view-model component.
   */
  @Module(
      subcomponents = XtvApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(
        XtvApplication_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in SingletonC beside ActivityRetainedCBuilderModule, which keeps services apart from
   * the activity branch.
   */
  @Module(
      subcomponents = XtvApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Lets ServiceComponentBuilder requests, such as those through the entry point SingletonC
     * implements, resolve to ServiceC.Builder.
     */
    @Binds
    ServiceComponentBuilder bind(XtvApplication_HiltComponents.ServiceC.Builder builder);
  }
}
