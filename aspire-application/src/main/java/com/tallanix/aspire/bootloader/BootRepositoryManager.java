/*
 * Locates the Aspire application bundle by fixed Maven coordinates in the configured repositories,
 * then installs and starts it in OSGi.
 */
package com.tallanix.aspire.bootloader;

import com.tallanix.aspire.bundle.ComponentBundleInfo;
import com.tallanix.aspire.repository.Repository;
import com.tallanix.aspire.repository.RepositoryManager;
import com.tallanix.aspire.services.AspireException;

import org.osgi.framework.BundleContext;

public class BootRepositoryManager extends RepositoryManager {
  public boolean loadApp(BundleContext bc) throws AspireException {
    ComponentBundleInfo cbi = new ComponentBundleInfo();
    cbi.setMavenCoordinates("aspire-application");
    cbi.setGroupId("com.tallanix");

    // Repositories are tried in list order. The first successful fetch loads the bundle, and load
    // failures propagate instead of moving on to the next repository.
    for(Repository rep : repositories) {
      if(rep.fetch(cbi)) {
        cbi.load(bc);
        return true;
      }
    }
    
    // Failed to find the aspire application
    return false;
  }
}
