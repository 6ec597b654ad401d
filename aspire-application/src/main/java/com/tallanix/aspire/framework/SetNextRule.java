/*
 * Pops the top stack object and passes it to a named method on the object beneath it. It first
 * looks for a method taking the popped object's exact class, then one taking Object.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;

class SetNextRule extends Rule
{
    String methodS;

    SetNextRule(String methodS)
    {
        this.methodS = methodS;
    }

    @Override
    void fire(SimpleDigester context) throws Exception
    {
        Object argObj = null;
        Object destObj = null;
        try
        {
            // The argument stays removed from the stack while destObj is only peeked, so it
            // remains for later rules.
            argObj = context.stack.removeLast();
            destObj = context.stack.getLast();
        }
        catch (Exception e)
        {
            throw new AspireException("aspire.framework.SimpleDigester.set-next-missing-objects", e, 
            "Attempted to execute an addSetNext() action, but it failed, likely because there were not two objects on the stack. Rule=\"%s\". Pattern=\"%s\".", this.toString(), context.currentPattern.toString());
        }

        try
        {
            destObj.getClass().getMethod(methodS, argObj.getClass()).invoke(destObj, argObj);
        }
        catch (Exception e)
        {
            try
            {
                // If the Object-typed lookup also fails, the first exception is rethrown. A method
                // whose parameter is a superclass or interface of the argument's class is not
                // matched by either lookup.
                destObj.getClass().getMethod(methodS, Object.class).invoke(destObj, argObj);
            }
            catch (Exception ignore)
            {
                // Fall through to original exception...
                throw e;
            }
        }
    }

    @Override
    public String toString()
    {
        return String.format("SetNextRule[%s]", methodS);
    }
}
