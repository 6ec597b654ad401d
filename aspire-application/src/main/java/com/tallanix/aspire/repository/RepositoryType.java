/*
 * Pairs a repository type name with its class name and the class loaded by RepositoryManager's
 * class loader. RepositoryManager instantiates repositories from clazz.
 */
package com.tallanix.aspire.repository;

import com.tallanix.aspire.services.AspireException;

class RepositoryType {
    String type; 
    String clazzS;
    Class<Repository> clazz;
    
    RepositoryType(String type, String clazzS) throws AspireException
    {
        this.type = type;
        this.clazzS = clazzS;
        try {
            // The cast is unchecked. Any loading failure is wrapped in an AspireException that
            // names both the type and the class.
            this.clazz = (Class<Repository>)RepositoryManager.class.getClassLoader().loadClass(clazzS);
        } catch (Exception e) {
            throw new AspireException("RepositoryManager.install-repository", e, "Unable to install repository type %s with class %s into the repository manager.", type, clazzS);
        }
    }
}
