import com.tallanix.aspire.application.Pipeline
import com.tallanix.aspire.application.groovy.AspireGroovyShell
import com.tallanix.aspire.application.groovy.ClosureStage
import com.tallanix.aspire.application.groovy.GroovyJob
import com.tallanix.aspire.application.groovy.ScriptingStage
import com.tallanix.aspire.framework.JobFactory
import com.tallanix.aspire.services.AspireException
import com.tallanix.aspire.services.AspireObject

/**
 * The default script base class of AspireGroovyShell: the scripts of Groovy pipelines and of the
 * console shell run on it. The binding holds the pipeline as "pipeline".
 */
abstract class AspireGroovyCore extends Script {

    /**
     * A String gives the stage of that component name, a Closure a stage that runs the closure.
     */
    ScriptingStage stage(Object param) {
        if (param instanceof String)
            return new ScriptingStage((String) param, (Pipeline) getProperty("pipeline"))
        else if (param instanceof Closure)
            return new ScriptingStage(new ClosureStage((Closure) param, getBinding()), false, (Pipeline) getProperty("pipeline"))
        throw new AspireException("com.tallanix.aspire.groovy.AspireGroovyCore", "The stage() method must receive a String or a Closure and received: " + param.getClass().getName())
    }

    /**
     * A new job whose document is the XML given, e.g. createJob('<doc><id>1</id></doc>') | stage
     */
    GroovyJob createJob(String xml) {
        return new GroovyJob(JobFactory.newInstance(AspireObject.createFromXML(new StringReader(xml))), (Pipeline) getProperty("pipeline"))
    }

    /**
     * The files of a directory, relative to the shell's working directory (cd, pwd), by name.
     * (No generic types or list literals here: Groovy then refuses this class as a script base class.)
     */
    def dir(String path = ".") {
        File d = new File(path)
        if (!d.isAbsolute())
            d = new File(System.getProperty("com.tallanix.aspire.shell.directory", System.getProperty("com.tallanix.aspire.home", ".")), path)
        File[] files = d.listFiles()
        return (files == null ? new File[0] : files.sort { it.name }).toList()
    }

    /**
     * Evaluates the text as a script on this base class and on this binding, so the lines typed
     * at the console (AspireShell evaluates them here) can call stage, createJob and dir.
     */
    Object evaluate(String expression) {
        Script script = new AspireGroovyShell(getClass().getClassLoader()).parse(expression)
        script.setBinding(getBinding())
        return script.run()
    }
}
