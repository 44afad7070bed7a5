/*
 * Application entry point that supplies the React Native host. The host turns developer support
 * off, loads the JS bundle module "index", keeps the new architecture off and registers the
 * autolinked packages plus the session module package. On start-up it runs the debug initializer
 * before the base class's onCreate, loads native libraries, calls the start-up hook and enables
 * WebView debugging only in debuggable builds.
 */
package com.ralvonex.retail.ballyrewards;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;

import java.util.List;

import startup.DebugInitializer;

public class MainApplication extends Application implements ReactApplication {
  /**
   * One host is created per application instance and is returned on every getReactNativeHost call.
   */
  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Appended after the autolinked packages so the native module named "SessionManager" is
          // available to JS.
          packages.add(new SessionManagerPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled(){
          return false;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    DebugInitializer.start(this);
    super.onCreate();
    SoLoader.init(this, false);
    // The React instance manager comes from the host built above, so the native libraries are
    // loaded before this call.
    AppInitializer.initialize(this, this.getReactNativeHost().getReactInstanceManager());
    // Enable WebView debugging in debuggable builds
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
  }
}
