/*
 * Records one component that the component manager is loading, in one of two forms. The
 * coordinates constructor marks the entry as an app bundle and leaves the factory name and sub
 * type null. The factory constructor fills those two and leaves the coordinates null with
 * isAppBundle false. The configuration and group id are set afterwards through their setters.
 */
package com.tallanix.aspire.application;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.io.StringReader;

/**
 * This class holds the data of a component being loaded by the component manager.
 *
 */
public class ComponentManagerComponentInfo {
    String name;
    String localName;
    String subType;
    String factoryName;
    String appBundleMavenCoordinates;
    /**
     * Only the coordinates constructor sets this to true, so callers can tell the two forms apart.
     */
    boolean isAppBundle = false;
    private String config;
    private String groupId;
    
    public ComponentManagerComponentInfo(String name, String localName, String appBundleMavenCoordinates){
        this.name = name;
        this.localName = localName;
        this.appBundleMavenCoordinates = appBundleMavenCoordinates;
        this.isAppBundle = true;
    }
    public ComponentManagerComponentInfo(String name, String localName, String factoryName, String subType){
        this.name = name;
        this.localName = localName;
        this.factoryName = factoryName;
        this.subType = subType;
    }
    public String getName(){
        return name;
    }
    public String getLocalName(){
        return localName;
    }
    public String getSubType(){
       return subType;
    }
    public String getFactoryName(){
        return factoryName;
    }
    public String getAppBundleMavenCoordinates(){
        return appBundleMavenCoordinates;
    }
    public boolean isAppBundle(){
        return this.isAppBundle;
    }
    
    /**
     * The text is parsed into an AspireObject and written back out, so malformed XML throws
     * AspireException and getConfiguration returns the rewritten string rather than the caller's
     * original text.
     */
    public void setConfiguration(String config) throws AspireException{
        this.config = AspireObject.createFromXML(new StringReader(config)).toXmlString(false);
    }
    public String getConfiguration(){
        return this.config;
    }
    public void setGroupId(String groupId){
        this.groupId = groupId;
    }
    public String getGroupId(){
        return this.groupId;
    }

}
