package com.tallanix.aspire.application.groovy;

import com.tallanix.aspire.application.Pipeline;
import com.tallanix.aspire.services.Stage;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.ArrayList;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

/**
 * A GroovyShell whose scripts get an optional base class, static star imports of Pipeline plus any
 * caller classes, and a star import of Stage's canonical name.
 */
public class AspireGroovyShell extends GroovyShell {
    
    /**
     * Always statically imported, and placed ahead of any classes the caller supplies.
     */
    private static final String[] STATIC_IMPORT_CLASSES = new String[] {
            Pipeline.class.getCanonicalName()
    };
    
    /**
     * Import these packages automatically.
     */
    private static final String[] IMPORT_PACKAGES = new String[] {
            Stage.class.getCanonicalName()
    };
    
    /**
     * Create the Aspire specific configuration to use
     * to initialize the GroovyShell subclass. This is 
     * in part to customize the base class used for 
     * scripting steps within the Aspire Framework.
     * 
     * In addition several imports are added allowing
     * scripts to use Aspire classes directly.
     * 
     * @param baseClass Fully qualified name for the base class to use. If null, no script base class is set.
     * @param staticImportClasses Additional class(es) with static methods to import statically as possible groovy functions to be exposed in the script execution
     * @return The compiler configuration for the shell
     */
    @SuppressWarnings("deprecation")
    private static CompilerConfiguration createAspireGroovyShellConfig(String baseClass, Class<?>[] staticImportClasses) {
        CompilerConfiguration config = new CompilerConfiguration();
        
        // Set the base class if one was specified
        if (baseClass != null)
        {
            // With a null base class the CompilerConfiguration keeps its own default.
            config.setScriptBaseClass(baseClass);
        }
        
        // First: create the list of static classes
        ArrayList<String> staticImports = new ArrayList<String>();
        // The fixed imports go in first. The contains check then drops caller classes that are
        // already listed, so each name is imported once.
        for(String className : STATIC_IMPORT_CLASSES){
        	staticImports.add(className);
        }
        if(staticImportClasses != null && staticImportClasses.length > 0){
            for(Class<?> clazz : staticImportClasses){
                // A null element in the array throws NullPointerException here. The one-class
                // constructors produce such an element when passed a null class.
                String className = clazz.getCanonicalName();
                if(!staticImports.contains(className)){
                    staticImports.add(className);
                }
            }
        }
        
        // Second: Make the customizer object
        ImportCustomizer customizer = new ImportCustomizer();
        // Static star imports let scripts call each class's static methods without qualifying
        // them.
        customizer.addStaticStars(
        		staticImports.toArray(new String[staticImports.size()]));
        customizer.addStarImports(IMPORT_PACKAGES);
        
        // Third: Add the customizer to the configuration object
        config.addCompilationCustomizers(new CompilationCustomizer[]{ customizer });
        
        return config;
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment.
     * Imports the Pipeline.* object in the environment.
     * Imports com.tallanix.aspire.services.Stage.* 
     */
    public AspireGroovyShell() {
        // Every constructor without a base class argument uses this same literal name.
        this("AspireGroovyCore");
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment.
     * Imports the Pipeline.* object in the environment.
     * Imports com.tallanix.aspire.services.Stage.*
     * 
     * If baseClass is null, no script base class is set
     * 
     * @param baseClass
     */
    public AspireGroovyShell(String baseClass) {
        // The cast selects the array overload. An uncast null would be ambiguous between the
        // Class<?> and Class<?>[] constructors.
        this(baseClass, (Class<?>[])null);
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment.
     * Imports the Pipeline.* object in the environment.
     * Imports com.tallanix.aspire.services.Stage.*
     * Imports the classes staticImportClass.* (such that the methods can be used statically in scripts)
     * 
     * At least a single class should be specified in the constructor to avoid confusion in the object matching for constructing this object.
     * 
     * @param baseClass If null, no script base class is set
     * @param staticImportClass Class to import statically
     */
    public AspireGroovyShell(String baseClass, Class<?> staticImportClass) {
        // The single class is wrapped into a one-element array, so all paths share the array-based
        // setup.
        this(baseClass, new Class[]{ staticImportClass });
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment.
     * Imports the Pipeline.* object in the environment.
     * Imports com.tallanix.aspire.services.Stage.*
     * Imports the classes staticImportClass.* (such that the methods can be used statically in scripts)
     * 
     * At least a single class should be specified in the constructor to avoid confusion in the object matching for constructing this object.
     * 
     * The default base class AspireGroovyCore is used
     * 
     * @param staticImportClass Class to import statically
     */
    public AspireGroovyShell(Class<?> staticImportClass) {
        this(new Class[]{ staticImportClass });
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment.
     * Imports the Pipeline.* object in the environment.
     * Imports com.tallanix.aspire.services.Stage.*
     * Imports the classes in staticImportClass.* (such that the methods can be used statically in scripts)
     * 
     * Requires at least a single class to be listed as an argument, otherwise it may be confused with the constructor above where it takes the base class as an argument
     * 
     * The default base class AspireGroovyCore is used
     * 
     * @param staticImportClasses Classes to import statically
     */
    public AspireGroovyShell(Class<?>[] staticImportClasses){
        this("AspireGroovyCore", staticImportClasses);
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment.
     * Imports the Pipeline.* object in the environment.
     * Imports com.tallanix.aspire.services.Stage.*
     * 
     * Imports the classes in staticImportClass.* (such that the methods can be used statically in scripts)
     * If baseClass is null, no script base class is set
     * If staticImportClass is null, we still import the Pipeline, but no extra classes to import statically
     * 
     * @param baseClass If null, no script base class is set
     * @param staticImportClasses Classes to import statically
     */
    public AspireGroovyShell(String baseClass, Class<?>[] staticImportClasses){
    	// Constructors without a loader pass null here, and that null goes on to the GroovyShell
    	// constructor.
    	this(null, baseClass, staticImportClasses);
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment.
     * 
     * The default base class AspireGroovyCore is used
     * @param loader Class loader to use for the shell
     */
    public AspireGroovyShell(ClassLoader loader){
        this(loader, "AspireGroovyCore");
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment.
     * 
     * @param loader Class loader to use for the shell
     * @param baseClass If null, no script base class is set
     */
    public AspireGroovyShell(ClassLoader loader, String baseClass){
        // The cast is needed for the same overload reason as in the (String) constructor.
        this(loader, baseClass, (Class<?>[])null);
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment.
     * 
     * @param loader Class loader to use for the shell
     * @param baseClass If null, no script base class is set
     * @param staticImportClass At least one class to import statically
     */
    public AspireGroovyShell(ClassLoader loader, String baseClass, Class<?> staticImportClass){
        this(loader, baseClass, new Class[]{ staticImportClass });
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment.
     * 
     * The default base class AspireGroovyCore is used
     * @param loader Class loader to use for the shell
     * @param staticImportClass Class to import statically
     */
    public AspireGroovyShell(ClassLoader loader, Class<?> staticImportClass){
        this(loader, new Class[]{ staticImportClass });
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment.
     * 
     * Requires at least a single class to be listed as an argument, otherwise it may be confused with
     * the AspireGroovyShell(base class, imports) constructor
     * 
     * The default base class AspireGroovyCore is used
     * 
     * @param loader Class loader to use for the shell
     * @param staticImportClasses Additional class(es) with static methods to import statically as possible groovy functions to be exposed in the script execution
     */
    public AspireGroovyShell(ClassLoader loader, Class<?>[] staticImportClasses){
        this(loader, "AspireGroovyCore", staticImportClasses);
    }
    
    /**
     * Create a standard Aspire Groovy Shell environment with additional classes to statically import
     * 
     * @param loader Class loader to use for the shell
     * @param baseClass If null, no script base class is set
     * @param staticImportClasses Additional class(es) with static methods to import statically as possible groovy functions to be exposed in the script execution
     */
    @SuppressWarnings("deprecation")
	public AspireGroovyShell(ClassLoader loader,
            String baseClass, 
            Class<?>[] staticImportClasses){
        // The configuration is built by a static method because it is needed in the super call,
        // before the instance exists. Each shell gets a fresh Binding, so script variables are not
        // shared between shells.
        super(loader, new Binding(), createAspireGroovyShellConfig(baseClass, staticImportClasses));
    }
}
