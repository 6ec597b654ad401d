package com.tallanix.aspire.services;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Static helpers for OSGi service lookup. Every lookup takes either one ready-made filter string
 * starting with "(" or a list of name=value pairs, which is turned into an LDAP-style filter.
 * Trackers returned here are already open, and the caller must close them.
 */
public class ServiceUtils
{
   /**
    * Acquires a ComponentFactory object using its name factoryName. This is the same as
    * calling {@link #getService(BundleContext, String, String...)}:<p>
    * <code>
    *   getService(bc, null,  {@link #makeComponentFactoryFilterString(String)} );
    * </code>
    * @param bc              BundleContext to use
    * @param factoryName     Name of factory to get
    * @return                The first factory found that matches the desired name
    * @throws AspireException 
    */
   static public ComponentFactory getComponentFactory(BundleContext bc, String factoryName)
   throws AspireException
   {
      // Use getService to call bc.getService
      return (ComponentFactory) getService(bc, null, makeComponentFactoryFilterString(factoryName) );
   }

   /**
    * Acquires a Component object using its name. This is the same as calling
    * {@link #getService(BundleContext, String, String...)}:<p>
    * <code>
    *   getService(bc, null, {"aspireName=" + name});
    * </code>
    * @param bc              BundleContext to use
    * @param cmpntName       Name of the component to get
    * @return                The first component found that matches the desired name
    * @throws AspireException
    */
   static public Component getComponent(BundleContext bc, String cmpntName)
   throws AspireException
   {
      // Use getService to call bc.getService
      return (Component) getService(bc, null, "aspireName=" + cmpntName);
   }

   /**
    * This method acquires OSGi services in the same as is done by OSGi {@link BundleContext#getService(ServiceReference)}.
    * Other than the bc parameter, you must pass a list of strings that are used to describe that 
    * desired service. There are two ways this is done:
    * <ol>
    * <li>An LDAP-like filter string - This is simply used as-is. 
    * <li>A set of property equals-style strings that use the format "name=value" - Multiple strings
    *     are used so that multiple name/value pairs may be 'matched' using a logical-and.
    * </ol>
    * 
    * For example, you could call:<p>
    * <code><pre>
    *   MyLogger l = (MyLogger) ServiceUtils.getService (bundleContext, MyLogger.class.getName(), "MINIMUM=info", "LOG_FILE=/var/log/messages");
    * </pre></code>
    * 
    * Or, you could alternatively use a filter string:<p>
    * <code><pre>
    *   MyLogger l = (MyLogger) ServiceUtils.getService (bundleContext, MyLogger.class.getName(), "(&(MINIMUM=info)(LOG_FILE=/var/log/messages))");
    * </pre></code>
    * 
    * @param bc                     Bundle Context to use to acquire the service.
    * @param intf                   Name of the interface that describes the desired service. This should be
    *                               the full package-qualified name of the interface. This 'intf' parameter
    *                               is optional and may be 'null' if a filter-string matches on the 'objectClass'
    *                               property.
    * @param propertyEqualsOrFilter Either a filter string or a list of strings representing the properties
    *                               that the desired service must contain. Each property should be in the
    *                               form 'name=value'. The list may be left blank is no properties are
    *                               involved. For example, you could refer to an object by interface only, or
    *                               interface/version, or interface/name, or interface/version/name. Various
    *                               combinations may be acquired since the Bundle Context only understands
    *                               'property equals' checking. Alternatively, you may use a filter string for
    *                               more complicated queries, like including various boolean logic or using
    *                               greater-than or less-than criteria.
    * @return                       The first service (of potentially many matches) that matches the filter.
    *                               If more than one service matches the filter, the first is always 
    *                               returned. If no service matches the filter, 'null' is returned. 
    * @throws AspireException
    */
   static public Object getService(BundleContext bc, String intf, String...propertyEqualsOrFilter)
   throws AspireException
   {
      String filterS = null;
      // A null or empty list leaves filterS null, so the lookup below falls back to matching by
      // interface alone.
      if ((propertyEqualsOrFilter != null) && (propertyEqualsOrFilter.length != 0))
      {
         // Check to see if we have a filter string or a property equals string
         if (propertyEqualsOrFilter[0].startsWith("("))
         {
            // !! We have a filter to directly use
            filterS = propertyEqualsOrFilter[0];
         }
         else
         {
            // Null is passed for the interface because intf is given separately to
            // getServiceReferences. For example, {"a=1", "b=2"} gives "(&(a=1)(b=2))".
            filterS = createFilterString(null, propertyEqualsOrFilter);
         }
      }

      ServiceReference sRef = null;
      if (filterS != null)
      {
         ServiceReference[] sRefs = null;
         // Use service references and get the first match
         try 
         {
            // Both intf and the filter must match. The framework returns null rather than an empty
            // array when nothing matches, which is why sRefs is null-checked below.
            sRefs = bc.getServiceReferences(intf, filterS);
         }
         catch (InvalidSyntaxException e)
         {
            throw new AspireException ("ServiceUtils.service-filter-invalid-syntax", e, "Invalid syntax when locating service %s, expression: %s", intf, filterS);
         }
         catch (IllegalStateException e)
         {
            throw new AspireException ("ServiceUtils.service.service-filter-illegal-state", e, "Invalid state when locating service. Interface: %s, expression: %s", intf, filterS);
         }
         if (sRefs != null)
         {
            // No ranking is applied here. With several matches, whichever reference the framework
            // put first is used.
            sRef = sRefs[0]; // Take the first one
         }
      }
      else
      {
         // Without a filter, the framework picks the reference with the highest service.ranking,
         // then the lowest service.id.
         sRef = bc.getServiceReference(intf);
      }
      if (sRef == null)
      {
         return null;
      }
      else
      {
         // getService can still return null if the service was unregistered between the lookup and
         // this call.
         Object service = bc.getService(sRef);

         return service;
      }
   }

   /**
    * A factory name, used to uniquely identify a component factory object, can have several forms:
    * <ul>
    * <li>group:artifact:version</li>
    * <li>group:artifact</li>
    * <li>artifact</li>
    * </ul>
    * This method uses that factory name style to create a filter String that may be passed to
    * {@link ServiceUtils#getService(BundleContext, String, String...)}. The filter
    * string would then be used to locate a component factory service object. <br>
    * Alternatively, the {@link ServiceUtils#waitForComponentFactory(BundleContext, long, String)} method
    * could be used to simply wait for the component to be present.
    * @param name            The name of the factory to be used in the creating of a new component instance.
    * @return                A filter 'string' that can be used with the 
    *                        {@link ServiceUtils#getService(BundleContext, String, String...)} method and the like.
    * @throws AspireException 
    */
   static public String makeComponentFactoryFilterString(String name)
   throws AspireException
   {
      String groupId = null;
      String artifactId = null;
      String version = null;

      // Splitting on ':' drops trailing empty parts. "com.foo:bar:1.0" gives 3 parts,
      // "com.foo:bar:" gives 2, and "a:b:c:d" gives 4 and is rejected below.
      String[] components = name.split(":");

      switch (components.length)
      {
         case 3:  // "group:artifact:version"
            groupId = components[0];
            artifactId = components[1];
            version = components[2];
            break;

         case 2:  // "group:artifact"
            groupId = components[0];
            artifactId = components[1];
            break;

         case 1:  // "artifact"
            artifactId = components[0];

            break;

         default: // Error!
            throw new AspireException ("ServiceUtils.badFactoryName", "The factory name specified for a component is improperly formed. It can be any of:  \"group:artifact:version\", \"group:artifact\", or \"artifact\".");
      }

      // Create the filter String so that both the plain factory name and the
      // group/artifact/version form will resolve
      StringBuffer filterString = new StringBuffer();

      // Create an initial check for backwards-compatible names
      boolean hasFactoryNameOr = false;
      // A name with no group, or with the default group, also matches factories registered only
      // under aspireFactory. For "bar" the result is
      // "(|(&(aspireType=factory)(aspireFactory=bar))(&(aspireType=factory)(aspireGroupId=com.tallanix)(aspireArtifactId=bar)))".
      if ((groupId == null) || groupId.equals("com.tallanix"))
      {
         // Allow for a backwards component name to resolve too
         hasFactoryNameOr = true;
         filterString.append(String.format("(|(&(aspireType=%s)(aspireFactory=%s))", "factory", artifactId));
      }

      filterString.append("(&");
      filterString.append("(aspireType=factory)");
      // A missing group defaults to com.tallanix, so "bar" and
      // "com.tallanix:bar" build the same AND clause.
      if (groupId == null)
      {
         filterString.append("(aspireGroupId=com.tallanix)");
      }
      else
      {
         // Values are inserted as-is, so names must not contain filter characters such as '(',
         // ')', '*' or '\'.
         filterString.append("(aspireGroupId=" + groupId + ")");
      }
      filterString.append("(aspireArtifactId=" + artifactId + ")");
      // A version is only given in the three-part form. Otherwise any version matches.
      if (version != null)
      {
         filterString.append("(aspireVersion=" + version + ")");
      }
      filterString.append(")");

      // Closes the "(|" opened above. The two must stay paired or the filter becomes invalid.
      if (hasFactoryNameOr)
      {
         filterString.append(")");
      }

      return (filterString.toString());
   }

   /**
    * Obtain an OSGi ServiceTracker to allow you to find and use a component factory (originating from a
    * a 'component factory' declaration in an OSGi DS xml file). All of the remained of the parameters 'inherited' from the
    * {@link #getServiceTracker(BundleContext, String, String...)} method.
    * @param bc            The BundleContext to use to acquire the service
    * @param name          The name of the desired component factory
    * @return              An open ServiceTracker that may be used to acquire the desired service
    * @throws AspireException
    */
   static public ServiceTracker getComponentFactoryServiceTracker(BundleContext bc, String name)
         throws AspireException
   {
      // The tracker comes back open, and the caller is responsible for closing it.
      return (getServiceTracker(bc, null, makeComponentFactoryFilterString(name)));
   }

   /**
    * Obtain an OSGi ServiceTracker to allow you to find and use a component (originating from a xml
    * 'component' declaration in an OSGi DS xml file). All of the remained of the parameters 'inherited' from the
    * {@link #getServiceTracker(BundleContext, String, String...)} method.
    * @param bc            The BundleContext to use to acquire the service
    * @param cmpntName     The name of the desired component
    * @return              An open ServiceTracker that may be used to acquire the desired service
    * @throws AspireException
    */
   static public ServiceTracker getComponentServiceTracker(BundleContext bc, String cmpntName)
         throws AspireException
   {
      return (getServiceTracker(bc, null, "aspireName="+cmpntName));
   }

   /**
    * Waits for a component factory with the given name to become available.
    * @param bc                       Bundle Context to use to acquire the service.
    * @param maxWaitTimeInMsec        The number of milliseconds to wait for the factory to appear. If the factory
    *                                 does not appear before this time has elapsed, a null is returned.
    * @param factoryName              The name of the desired component factory.
    * @return                         The component factory, or null if it did not appear in time.
    * @throws AspireException
    */
   static public ComponentFactory waitForComponentFactory(BundleContext bc, long maxWaitTimeInMsec, String factoryName)
   throws AspireException
   {
      ComponentFactory cmpntFactory = null;

      // The tracker is opened before waiting, so both services already registered and those
      // registered during the wait are seen.
      ServiceTracker st = getComponentFactoryServiceTracker(bc, factoryName);
      try
      {
         // Wait for the desired component factory to show up
         cmpntFactory = (ComponentFactory) st.waitForService (maxWaitTimeInMsec);
      }
      catch (InterruptedException e)
      {
         st.close();
         throw new AspireException("ServiceUtils.wait-for-component-factory-interrupted", e, "Wating for component factory (name=%s) was interrupted by another thread.", factoryName);
      }
      // The factory is handed back from a tracker that is closed here, so it is no longer tracked
      // if its service goes away.
      st.close();
      return (cmpntFactory);
   }

   /**
    * Waits for a component with the given name to become available.
    * @param bc                       Bundle Context to use to acquire the service.
    * @param maxWaitTimeInMsec        The number of milliseconds to wait for the component to appear. If the
    *                                 component does not appear before this time has elapsed, a null is returned.
    * @param cmpntName                The name of the desired component.
    * @return                         The component, or null if it did not appear in time.
    * @throws AspireException
    */
   static public Component waitForComponent(BundleContext bc, long maxWaitTimeInMsec, String cmpntName)
   throws AspireException
   {
      Component cmpt = null;

      ServiceTracker st = getComponentServiceTracker(bc, cmpntName);
      try
      {
         // Wait for the desired component to show up
         cmpt = (Component) st.waitForService (maxWaitTimeInMsec);
      }
      catch (InterruptedException e)
      {
         st.close();
         throw new AspireException("ServiceUtils.wait-for-component-interrupted", e, "Wating for component (aspireName=%s) was interrupted by another thread.", cmpntName);
      }
      // As above, the returned component outlives its tracker.
      st.close();
      return (cmpt);
   }

   /**
    * Waits for the desired service to become available.
    * @param bc                       Bundle Context to use to acquire the service.
    * @param maxWaitTimeInMsec        The number of milliseconds to wait for the object to appear. If the object
    *                                 does not appear before this time has elapsed, a null is returned.
    * @param intf                     Name of the interface that describes the desired service. This should be
    *                                 the full package-qualified name of the interface.
    * @param propertyEqualsOrFilter   Either a filter string or a list of strings representing the properties
    *                                 that the desired service must contain. Each property should be in the
    *                                 form 'name=value'. The list may be left blank is no properties are
    *                                 involved. For example, you could refer to an object by interface only, or
    *                                 interface/version, or interface/name, or interface/version/name. Various
    *                                 combinations may be acquired since the Bundle Context only understands
    *                                 'property equals' checking. Alternatively, a filter string may be specified
    *                                 as explained in the following paragraph. Filter strings permit more
    *                                 complicated queries to be performed, like including various boolean logic
    *                                 or using greater-than or less-than criteria.<p>
    *                                 The filter string checking is performed when the first character of the 
    *                                 first string in propertyEqualsOrFilter starts with a "(". If this is the 
    *                                 case, then the first string in this array is taken as a filter to directly
    *                                 pass to the OSGi Bundle Context.
    * @return                         The service object, or null if it did not appear in time.
    * @throws AspireException
    */
   static public Object waitForService(BundleContext bc, long maxWaitTimeInMsec, String intf, String...propertyEqualsOrFilter)
   throws AspireException
   {
      Object obj = null;

      // Uses the same "(" versus name=value rule as getService when building the tracker's filter.
      ServiceTracker st = getServiceTracker(bc,intf, propertyEqualsOrFilter);
      try
      {
         // Wait for the desired service to show up
         obj = st.waitForService (maxWaitTimeInMsec);
      }
      catch (InterruptedException e)
      {
         st.close();
         // All criteria are joined with '|' so the message shows every property that was asked
         // for.
         throw new AspireException("ServiceUtils.wait-for-service-interrupted", e, "Wating for component (intf=%s, props=%s) was interrupted by another thread.", intf, join("|", propertyEqualsOrFilter));
      }
      st.close();
      return (obj);
   }

   /**
    * This method is used to produce a filter string such as is used by LDAP, for use when locating
    * an object via an OSGi Service.
    * @param intf                  Name of interface that the object (service) must implement. It may be
    *                              null if it is not required.
    * @param propertyEquals        An array of "property-name=value" strings, one element describing a single
    *                              property and its desired (exact-match) value. This array may be null or
    *                              of 0 length if no additional properties are required.
    * @return                      An appropriately formed filter string that may be used by any of several
    *                              Aspire methods to obtain a matching object. 'null' is returned if no
    *                              input criteria is provided. If only one piece of input criteria is provided,
    *                              a logical-AND will not be required in the resulting output. Otherwise, both
    *                              output criteria will be present but joined with a logical-AND operator.
    *                              They will define seperate groupings. That is, where A==apropertyEquals
    *                              [0], then the expression is:<p>
    *                              (&(objectClass=com.foo.MyClass)(A))
    */
   static public String createFilterString(String intf, String...propertyEquals)
   {
      // Null is returned only when there is nothing at all to match on. Callers treat null as "no
      // filter".
      if ((intf == null) && ((propertyEquals == null) || (propertyEquals.length == 0)))
      {
         return (null);
      }
      if (propertyEquals == null)
      {
         // A null list is turned into an empty one, so the length checks and loop below need no
         // null test.
         propertyEquals = new String[0];
      }
      // The AND wrapper is only added for two or more clauses. Interface only gives
      // "(objectClass=X)". One property gives "(a=1)". Interface plus property gives
      // "(&(objectClass=X)(a=1))".
      boolean needsAndOperator = ((propertyEquals.length > 0) && (intf != null)) || (propertyEquals.length > 1);
      StringBuffer sb = new StringBuffer();

      if (needsAndOperator)
      {
         sb.append("(&");
      }

      if (intf != null)
      {
         sb.append(String.format("(objectClass=%s)", intf));
      }

      for (String s : propertyEquals)
      {
         // Each element is wrapped in parentheses as given, so elements must be bare "name=value"
         // text.
         sb.append(String.format("(%s)", s));
      }

      if (needsAndOperator)
      {
         sb.append(")");
      }

      return (sb.toString());
   }

   /**
    * Creates a Filter object by the same means as {@link #getServiceTracker(BundleContext, String, String...)}.
    * This method does not create a ServiceTracker itself, but only the filter that eventually be passed
    * on to one. So, this method is usefull if you want to intercept the ServiceTracker creation to perform
    * additional work or work around problems.
    * @param bc                     Bundle Context being used.
    * @param intf                   Name of the interface that describes the desired service. This should be
    *                               the full package-qualified name of the interface.
    * @param propertyEqualsOrFilter Either a filter string or a list of strings representing the properties
    *                               that the desired service must contain. Each property should be in the
    *                               form 'name=value'. The list may be left blank is no properties are
    *                               involved. For example, you could refer to an object by interface only, or
    *                               interface/version, or interface/name, or interface/version/name. Various
    *                               combinations may be acquired since the Bundle Context only understands
    *                               'property equals' checking. Alternatively, a filter string may be specified
    *                               as explained in the following paragraph. Filter strings permit more
    *                               complicated queries to be performed, like including various boolean logic
    *                               or using greater-than or less-than criteria.<p>
    *                               The filter string checking is performed when the first character of the 
    *                               first string in propertyEqualsOrFilter starts with a "(". If this is the 
    *                               case, then the first string in this array is taken as a filter to directly
    *                               pass to the OSGi Bundle Context.
    * @return                       The filter object prepared by this method but not used in a ServiceTracker
    *                               since it is returned instead
    * @throws AspireException
    */
   static public Filter createFilter(BundleContext bc, String intf, String...propertyEqualsOrFilter)
   throws AspireException
   {
      String filterS = createFilterString(intf);
      if ((propertyEqualsOrFilter != null) && (propertyEqualsOrFilter.length != 0))
      {
         // Check to see if we have a filter string or a property equals string
         if (propertyEqualsOrFilter[0].startsWith("("))
         {
            // !! We have a filter to directly use
            filterS = propertyEqualsOrFilter[0];
         }
         else
         {
            // intf is added to the filter, so both the interface and the properties must match.
            filterS = createFilterString(intf, propertyEqualsOrFilter);
         }
      }
      try
      {
         // The framework throws InvalidSyntaxException for a malformed filter and
         // IllegalStateException when the bundle context is no longer valid.
         return (bc.createFilter(filterS));
      }
      catch (InvalidSyntaxException e)
      {
         throw new AspireException("aspire.services.ServiceUtils.service-filter-invalid-syntax", e, "Invalid syntax when locating service %s, for ServiceTracker, expression: %s", intf, filterS);
      }
      catch (IllegalStateException e)
      {
         throw new AspireException("aspire.services.ServiceUtils.service-filter-illegal-state", e, "Illegal state when locating service %s, for ServiceTracker, expression: %s", intf, filterS);
      }
   }

   /**
    * Creates an OSGi ServiceTracker that may be used to find a service object. The parameters
    * are the same as for the {@link ServiceUtils#getService(BundleContext, String, String...)}
    * method. The difference between this method and the other is that you are able to wait on the object
    * to be present - no matter is it is present right now or not. The ServiceTracker object returned by
    * this method must be used to provide you with the reference to the desired object. The tracker is
    * returned already opened; call ServiceTracker#getService() to get the object's reference. After
    * closing, the object reference is not guaranteed to be valid.
    * 
    * @param bc                       Bundle Context to use to acquire the service.
    * @param intf                     Name of the interface that describes the desired service. This should be
    *                                 the full package-qualified name of the interface.
    * @param propertyEqualsOrFilter   Either a filter string or a list of strings representing the properties
    *                                 that the desired service must contain. Each property should be in the
    *                                 form 'name=value'. The list may be left blank is no properties are
    *                                 involved. For example, you could refer to an object by interface only, or
    *                                 interface/version, or interface/name, or interface/version/name. Various
    *                                 combinations may be acquired since the Bundle Context only understands
    *                                 'property equals' checking. Alternatively, a filter string may be specified
    *                                 as explained in the following paragraph. Filter strings permit more
    *                                 complicated queries to be performed, like including various boolean logic
    *                                 or using greater-than or less-than criteria.<p>
    *                                 The filter string checking is performed when the first character of the 
    *                                 first string in propertyEqualsOrFilter starts with a "(". If this is the 
    *                                 case, then the first string in this array is taken as a filter to directly
    *                                 pass to the OSGi Bundle Context.
    * @return                         An open ServiceTracker that may be used to acquire the desired service
    *                                 via the {@link ServiceTracker#getService()} method.
    *                                 You must call {@link ServiceTracker#close()} on the tracker when you are
    *                                 finished using it.
    * @throws AspireException
    */
   static public ServiceTracker getServiceTracker(BundleContext bc, String intf, String...propertyEqualsOrFilter)
   throws AspireException
   {
      // With a null customizer, the tracker tracks the service objects themselves.
      ServiceTracker tracker = new ServiceTracker(bc, 
                                                  createFilter(bc, intf, propertyEqualsOrFilter), 
                                                  null);
      tracker.open();  // Must open the tracker for it to work
      return (tracker);
   }

   /**
    * Puts sep only between elements. An empty array gives "", and a null element appears as
    * "null".
    */
   private static String join(String sep, String[] strs)
   {
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      for (String s : strs)
      {
         if (!first)
         {
            sb.append( sep );
         }
         else
         {
            first = false;
         }
         sb.append( s );
      }
      return (sb.toString());
   }
}
