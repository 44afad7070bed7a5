/*
 * A thin wrapper over a Context and its PackageManager that answers permission, package-info and
 * ownership queries about the calling app or a named package. Lookups of unknown packages pass
 * NameNotFoundException on to the caller. The two boolean checks pick a platform path by API
 * level.
 */
package app.packages;

import platform.VersionChecks;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.wrappers.InstantApps;

public class PackageChecker
{
  protected final Context context;

   
  public PackageChecker( Context context )
  {
    this.context = context;
  }

  
  /**
   * Returns the PackageManager grant constant for the calling process or, outside an IPC call, for
   * this app.
   */
  public int checkCallingOrSelfPermission( String permission )
  {
    return this.context.checkCallingOrSelfPermission( permission );
  }

  
  public ApplicationInfo getApplicationInfo( String packageName, int flags ) throws PackageManager.NameNotFoundException
  {
    return this.context.getPackageManager().getApplicationInfo( packageName, flags );
  }

  
  /**
   * Resolves the ApplicationInfo with flags 0 first, so an unknown package throws before any label
   * lookup.
   */
  public CharSequence getApplicationLabel( String packageName ) throws PackageManager.NameNotFoundException
  {
    return this.context.getPackageManager().getApplicationLabel( this.context.getPackageManager().getApplicationInfo( packageName, 0 ) );
  }

  
  public PackageInfo getPackageInfo( String packageName, int flags ) throws PackageManager.NameNotFoundException
  {
    return this.context.getPackageManager().getPackageInfo( packageName, flags );
  }

  
  public boolean isCallerInstantApp()
  {
    // A call from our own process is answered by InstantApps rather than by looking up
    // the calling uid.
    if( Binder.getCallingUid() == android.os.Process.myUid() )
    {
      return InstantApps.isInstantApp( this.context );
    }
    // Before Android O there is no per-package instant-app query, so the answer is false there. A
    // uid with no package name also gives false.
    if( VersionChecks.isAtLeastO() )
    {
      String name = this.context.getPackageManager().getNameForUid( Binder.getCallingUid() );
      if( name != null )
      {
        return this.context.getPackageManager().isInstantApp( name );
      }
    }
    return false;
  }

  
  /**
   * On KitKat and later, AppOpsManager.checkPackage throws SecurityException when the package does
   * not belong to uid, which maps to false. Older versions scan getPackagesForUid for an exact
   * match, and a null name or a uid with no packages gives false.
   */
  public final boolean isPackageOwnedByUid( int uid, String packageName )
  {
    if( VersionChecks.isAtLeastKitKat() )
    {
      try
      {
        AppOpsManager appOpsManager = (AppOpsManager)this.context.getSystemService( Context.APP_OPS_SERVICE );
        if( appOpsManager == null )
        {
          throw new NullPointerException( "context.getSystemService(Context.APP_OPS_SERVICE) is null" );
        }
        appOpsManager.checkPackage( uid, packageName );
        return true;
      }
      catch( SecurityException e )
      {
        return false;
      }
    }
    String[] packages = context.getPackageManager().getPackagesForUid(uid);
    if( packageName == null || packages == null )
      return false;
    for( int i = 0; i < packages.length; i++ )
    {
      if( packageName.equals( packages[i] ) )
        return true;
    }
    return false;
  }
}
