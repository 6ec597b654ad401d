/*
 * Keeps a static map from component name to AppBundleInstanceInfo and adds each new entry to the
 * owning AppBundleInfo's instance list. AppBundleInfo.update walks that list to unregister and
 * re-register its components. Both methods are synchronized on the class.
 */
package com.tallanix.aspire.bundle;

import java.util.HashMap;
import java.util.Map;

public class AppBundleRegistry {
  private static HashMap<String,AppBundleInstanceInfo> appBundleInstances;
  
  /**
   * The map is created on first use, so removeInstance before any newInstance finds nothing.
   */
  public synchronized static AppBundleInstanceInfo newInstance( String componentName, String subType, AppBundleInfo appBundle, Map<String,String> props ){
    if ( appBundleInstances == null ){
      appBundleInstances = new HashMap<String,AppBundleInstanceInfo>();
    }
    
    AppBundleInstanceInfo abi = new AppBundleInstanceInfo( componentName, subType, appBundle, props );
    // If the name is already present, the map entry is replaced, but only the new instance is
    // added to the bundle's list.
    appBundleInstances.put( componentName, abi);
    appBundle.addAppBundleInstance(abi);
    return abi;
  }

  public synchronized static void removeInstance( String componentName ){
    if ( appBundleInstances == null ){
      return;
    }

    // An unknown name is a no-op. A found instance is also removed from its bundle's list, so a
    // later bundle update no longer re-registers it.
    AppBundleInstanceInfo abi = appBundleInstances.remove( componentName );
    if ( abi != null ){
      AppBundleInfo appBundle = abi.getAppBundleInfo();
      if ( appBundle != null ){
        appBundle.removeAppBundleInstance(abi);
      }
    }
  }
}
