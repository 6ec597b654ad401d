/*
 * Creates Job instances by one of two routes, chosen by the static jobImplClass. After
 * initializeForStandAloneUsage has loaded the JobImpl class, each newInstance overload calls the
 * matching JobImpl constructor through reflection: no arguments, (AspireObject), or (AspireObject,
 * String). Otherwise each overload asks the application found by Utilities.getApplicationFromClass
 * for a new job. Every failure comes back as an AspireException whose message depends on which
 * kind of exception was caught.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;

import java.lang.reflect.Constructor;

public class JobFactory {
	
	/**
	 * This stays null until initializeForStandAloneUsage succeeds. Nothing here resets it, so from
	 * then on every newInstance call uses reflection instead of the application.
	 */
	static Class<?> jobImplClass = null;
	
	/**
	 * This must run before the first newInstance call in a stand-alone program. If the class is
	 * not on the classpath, the ClassNotFoundException is wrapped in an AspireException.
	 */
	public static void initializeForStandAloneUsage() throws AspireException {
		try {
			jobImplClass = Class.forName("com.tallanix.aspire.core.JobImpl");
		}  
		catch (ClassNotFoundException e) {
			throw new AspireException(
					"aspire.application.JobFactory.cannot-load-jobimpl", e,
					"Cannot create a new instance of Job, unable to find JobImpl class.");
		}
	}
	
	public static Job newInstance() throws AspireException {
		try {
			if (jobImplClass == null) {
				AspireApplication aspireApp = Utilities.getApplicationFromClass();
				return aspireApp.getNewJob(); 
			}
			else {
				// Class.newInstance calls the class's no-argument constructor; any reflection
				// failure falls to the generic Exception handler below.
				return (Job) jobImplClass.newInstance();
			}
		}
		catch (AspireException ae) {
			throw new AspireException(
					"aspire.application.JobFactory.cannot-create-job", ae,
					"Cannot create a new instance of Job, unable to find application. This could be caused if you are a stand-alone user and you didn't call JobHandler.initializeForStandAloneUsage() at the beginning of your program.");
		}
		catch (Exception e) {
			throw new AspireException(
					"aspire.application.JobFactory.cannot-create-job", e,
					"Cannot create a new instance of Job, unable to find JobImpl class.");
		}
	}

	
	public static Job newInstance( AspireObject data ) throws AspireException {
		try {
			if (jobImplClass == null) {
				AspireApplication aspireApp = Utilities.getApplicationFromClass();
				return aspireApp.getNewJob( data ); 
			}
			else {
				// getDeclaredConstructor needs a constructor with exactly these parameter types.
				// If none exists, the NoSuchMethodException is wrapped by the generic handler.
				Constructor<?> c = jobImplClass.getDeclaredConstructor(AspireObject.class);
				Job job = (Job) c.newInstance (data);
				return job;
			}
		}
		catch (AspireException ae) {
			throw new AspireException(
					"aspire.application.JobFactory.cannot-create-job", ae,
					"Cannot create a new instance of Job, unable to find application. This could be caused if you are a stand-alone user and you didn't call JobHandler.initializeForStandAloneUsage() at the beginning of your program.");
		}
		catch (Exception e) {
			throw new AspireException(
					"aspire.application.JobFactory.cannot-create-job", e,
					"Cannot create a new instance of Job, unable to find JobImpl class.");
		}
	}

	public static Job newInstance( AspireObject data, String jobId ) throws AspireException {
		try {
			if (jobImplClass == null) {
				AspireApplication aspireApp = Utilities.getApplicationFromClass();
				return aspireApp.getNewJob( data, jobId ); 
			}
			else {
				Constructor<?> c = jobImplClass.getDeclaredConstructor(AspireObject.class, String.class );
				Job job = (Job) c.newInstance (data, jobId );
				return job;
			}
		}
		catch (AspireException ae) {
			throw new AspireException(
					"aspire.application.JobFactory.cannot-create-job", ae,
					"Cannot create a new instance of Job, unable to find application. This could be caused if you are a stand-alone user and you didn't call JobHandler.initializeForStandAloneUsage() at the beginning of your program.");
		}
		catch (Exception e) {
			throw new AspireException(
					"aspire.application.JobFactory.cannot-create-job", e,
					"Cannot create a new instance of Job, unable to find JobImpl class.");
		}
	}
}
