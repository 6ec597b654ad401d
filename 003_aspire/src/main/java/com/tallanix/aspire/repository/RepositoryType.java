/*
 * Pairs a repository type name with its implementation class, which the constructor loads through
 * RepositoryManager's class loader; a class that cannot be loaded makes construction throw an
 * AspireException.
 */
package com.tallanix.aspire.repository;

import com.tallanix.aspire.services.AspireException;

/**
 * Describes a known repository type and its implementation class.
 *
 */
class RepositoryType {
	String type;
	String clazzS;
	Class<Repository> clazz;
	
	@SuppressWarnings("unchecked")
	RepositoryType(String type, String clazzS) throws AspireException {
		this.type = type;
		this.clazzS = clazzS;
		try {
			clazz = (Class<Repository>)RepositoryManager.class.getClassLoader().loadClass(clazzS);
		} catch (Exception e) {
			throw new AspireException("RepositoryManager.install-repository", e, "Unable to install repository type %s with class %s into the repository manager.", type, clazzS);
		}
	}
}
