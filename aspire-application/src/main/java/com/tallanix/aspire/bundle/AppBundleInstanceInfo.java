/*
 * Holds one component registered from an app bundle: its component name, subtype, owning
 * AppBundleInfo and property map. All four are set once in the constructor and only read
 * afterwards; the map reference is stored as given.
 */
package com.tallanix.aspire.bundle;

import java.util.Map;

public class AppBundleInstanceInfo {
  private String name;
  private String subType;
  private AppBundleInfo appBundle;
  private Map<String,String> props;
  
  public AppBundleInstanceInfo( String componentName, String subType, AppBundleInfo appBundle, Map<String,String> props ){
    this.name = componentName;
    this.subType = subType;
    this.appBundle = appBundle;
    this.props = props;
  }
  
  public String getName(){ return this.name; }
  public String getSubType(){ return this.subType; }
  public AppBundleInfo getAppBundleInfo(){ return this.appBundle; }
  public Map<String,String> getProperties(){ return this.props; }
}
