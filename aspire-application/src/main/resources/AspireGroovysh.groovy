import com.tallanix.aspire.application.console.GroovyResult
import org.codehaus.groovy.tools.shell.Groovysh
import org.codehaus.groovy.tools.shell.IO
import org.codehaus.groovy.tools.shell.ParseCode

/**
 * The Groovy shell of the Aspire console (AspireShell): it collects the lines typed and tells
 * whether they make a whole statement yet. AspireShell evaluates the statement itself, on the
 * same binding.
 */
class AspireGroovysh extends Groovysh {

    AspireGroovysh(ClassLoader loader, Binding binding) {
        super(loader, binding, new IO(), { shell -> })
    }

    /**
     * Adds the line to the buffer. The result is incomplete while a block is still open; otherwise
     * the buffer is dropped and the result holds the parse error, if any.
     */
    GroovyResult execute(String line) {
        List current = new ArrayList(buffers.current())
        current.add(line)
        def status = parser.parse(current)
        if (status.code == ParseCode.INCOMPLETE) {
            buffers.updateSelected(current)
            return new GroovyResult(null, true)
        }
        buffers.clearSelected()
        return new GroovyResult(status.cause, false)
    }

    /** Drops the lines of an open block. */
    void clearBuffer() {
        buffers.clearSelected()
    }
}
