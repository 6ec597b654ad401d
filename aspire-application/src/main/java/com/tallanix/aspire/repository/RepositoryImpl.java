/*
 * Base class for repositories that stores the id, manager and logger given to initialize and
 * returns the id from getId. Subclasses supply getType and the remaining Repository methods.
 */
package com.tallanix.aspire.repository;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.logging.ALogger;

import org.w3c.dom.Element;

public abstract class RepositoryImpl implements Repository
{
    RepositoryManager repMgr;
    int id;
    ALogger logger;
    
    public RepositoryImpl()
    {
        
    }


    /**
     * Subclasses that override this should call it, or getId will return zero. The settingsConfig
     * and aspireHome arguments are ignored at this level.
     */
    @Override
    public void initialize(int id, Element settingsConfig, String aspireHome, ALogger logger, RepositoryManager repMgr) throws AspireException
    {
        this.id = id;
        this.repMgr = repMgr;
        this.logger = logger;
    }

    
    
    @Override
    public abstract String getType();
    
    

    /** 
     * @see com.tallanix.aspire.repository.Repository#getId()
     */
    @Override
    public int getId()
    {
        return id;
    }

}
