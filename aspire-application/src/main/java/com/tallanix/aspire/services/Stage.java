package com.tallanix.aspire.services;

/**
 * <code>Stage</code> is a Java 'interface' class that any implementor of a service stage must
 * implement (in addition, that is, to the 'parent' interface <code>Component</code>).
 */
public interface Stage extends Component
{

    /**
     * Method called by the Stage executor to inform component that it should perform processing.
     * 
     * @param job Job to be processed
     * @throws AspireException Standard error processing
     */
   public void process(Job job)
                throws AspireException;
      

}
