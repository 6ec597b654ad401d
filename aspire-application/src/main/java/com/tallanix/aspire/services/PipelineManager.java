/*
 * A Stage that also takes jobs sent to a named pipeline, optionally within a group, and reports
 * which pipelines and stages exist.
 */
package com.tallanix.aspire.services;

public interface PipelineManager extends Stage
{

   
   public void enqueue(Job job)
             throws AspireException;

   
   public void enqueue(Job job, String pipeline)
             throws AspireException;

   
   public void enqueue(Job job, String group, String pipeline)
             throws AspireException;
   
   
   public void process(Job job, String pipeline)
          throws AspireException;
   
   
   public void process(Job job, String group, String pipeline)
          throws AspireException;

   
   
   public boolean hasPipeline(String pipeline);

   
   /**
    * Takes the pipeline first and the group second, the reverse of the enqueue and process
    * argument order.
    */
   public boolean hasStage(String pipeline, String group);

   
   public int getEnqueuedJobCount();

}
