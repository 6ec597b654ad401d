package com.tallanix.aspire.application.groovy;

import com.tallanix.aspire.application.PausableThreadPoolExecutor;
import com.tallanix.aspire.application.SizeableLinkedBlockingQueue;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.Job;
import com.tallanix.aspire.services.JobEvent;
import com.tallanix.aspire.services.JobEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * This class holds and manages a pool of threadpools that is to be used by
 * a Groovy pipeline. The thread managers are be used for sub-jobs as they are
 * created and destroyed depending of the demand. They are removed from the parent job
 * when the job is completed. Only a few are kept to reuse their threads.
 */
public class ThreadPoolManager implements JobEventHandler{

    /** Queue of thread pools ready to be reused**/
    SizeableLinkedBlockingQueue<PausableThreadPoolExecutor> queuePool;

    /** HashMap to track the used thread
     * (The key is a jobId of the parent Job (If there are sub-jobs, every sub-job uses the thread pool
     * that was created for the original job)**/
    HashMap<String,PausableThreadPoolExecutor> usedThreadPools;
    
    /** References to every thread pool created */
    ArrayList<PausableThreadPoolExecutor> threadPoolRefs;

    // Maximum number or threads per thread pool
    private int maxThreadsPerPool;

    // Size of the queue per thread pool
    private int queueSizePerPool;

    // Number of thread pools created so far
    int createdPools;

    // Maximum number of thread pools to be kept (the pool manager cant create more)
    private int maxThreadPools;

    // Time idle threads are kept alive
    private long threadsTimeout;

    /**
     * Constructor of the thread pool manager. Thread pools are created on demand.
     *
     * @param maxThreadPools the (maximum)number of ThreadPools to keep available
     * @param maxThreadsPerPool max number of threads allowed per threadPool
     * @param queueSizePerPool size of the queue used by the thread pools (to hold the thread tasks)
     * @param threaadsTimeout time to keep the threads alive after they are idle
     */
    public ThreadPoolManager( int maxThreadPools,int maxThreadsPerPool, int queueSizePerPool, long threaadsTimeout){
        this.maxThreadPools=maxThreadPools;
        queuePool=new SizeableLinkedBlockingQueue<PausableThreadPoolExecutor>(this.maxThreadPools);
        this.maxThreadsPerPool=maxThreadsPerPool;
        this.queueSizePerPool=queueSizePerPool;

        this.threadsTimeout=threaadsTimeout;
        createdPools=0;
        usedThreadPools=new HashMap<String,PausableThreadPoolExecutor>();
        threadPoolRefs = new ArrayList<PausableThreadPoolExecutor>();
    }

    /**
     * Gets a threadPool for the given job (uses the jobId to keep track of the thread pools used)
     *
     * @param j The job for which a thread pool is requested
     * @return a threadPool Executor to be used, or null if interrupted while waiting for one
     * @throws AspireException If the listener cannot be registered on the job
     */
    public synchronized PausableThreadPoolExecutor getFromPool(Job j) throws AspireException{
        PausableThreadPoolExecutor tp=null;
        
        //Look for the thread pool on the HashMap of used thread pools, then on the queuePool
        if((tp=usedThreadPools.get(j.getJobId()))!=null){
            return tp;
        }
        try {
            if (queuePool.size() != 0) {
                tp = queuePool.take();
            }

            //If this thread pool was not create get one that was not created
            else if (!(createdPools >= maxThreadPools)) {
                createdPools++;
                tp=getNewThreadPool();
                // Core threads also end after threadsTimeout idle, so a pool waiting in queuePool
                // keeps no threads.
                tp.allowCoreThreadTimeOut(true);
                
                threadPoolRefs.add(tp);
            }

            // If all have been created wait until at least one is released
            else {
                // All pools have been created, so this waits, without holding the lock, until
                // processJobEvent or incrMaxThreadPools puts a pool back on queuePool.
                while (queuePool.size() == 0)
                    wait();
                tp=queuePool.take();
            }

            usedThreadPools.put(j.getJobId(), tp);
            // The listener is what lets processJobEvent hand the pool back when the job ends.
            j.registerListener(this, JobEvent.JOB_COMPLETED_FLAGS);
            return tp;

        }catch ( InterruptedException e){
            e.printStackTrace();
            return null;
        }
    }

    private PausableThreadPoolExecutor getNewThreadPool(){
        return new PausableThreadPoolExecutor(maxThreadsPerPool,threadsTimeout,
                new SizeableLinkedBlockingQueue<Runnable>(queueSizePerPool),threadsTimeout);
    }

    public synchronized void processJobEvent(JobEvent event) throws AspireException{
        if(event.getEventType()==JobEvent.SUCCESS_EVENT || event.getEventType()==JobEvent.UNHANDLED_ERROR_EVENT){
            PausableThreadPoolExecutor tp=usedThreadPools.remove(event.getJobId());

            // This condition allows to set off the thread pools
            // Important because if now the maximum number of thread pools is set
            // to a smaller number than the already created value.

            // Remove the threadpool from the reference in order to create a new one

            if (createdPools>maxThreadPools){
            	threadPoolRefs.remove(tp);
                shutdown(tp);
                tp=null;
                createdPools--;
            }

            // If there are pending jobs running, create a copy because Some of the jobs are still running
            else if(tp.getActiveCount()!=0){
                // If it is still being used by another group of jobs create another one
            	threadPoolRefs.remove(tp);
	            shutdown(tp);
	            tp=getNewThreadPool();
	            tp.allowCoreThreadTimeOut(true);
                threadPoolRefs.add(tp);
            }

            if (tp!=null) {
                queuePool.add(tp);
                notifyAll();
            }
        }
    }

    /**
     * shutsdown every thread pool available
     */
    public synchronized void shutdown(){
    	for (PausableThreadPoolExecutor threadPool : threadPoolRefs){
        	shutdown(threadPool);
        }
        queuePool.clear();
        usedThreadPools.clear();
        threadPoolRefs.clear();
    }
    
    private void shutdown(PausableThreadPoolExecutor threadExecutor){
    	 if(threadExecutor!=null){
             threadExecutor.shutdown();
             boolean shutdownClean=false;
             try {
                 // This waits up to 300000 ms (five minutes) for running tasks, then forces
                 // shutdownNow.
                 shutdownClean=threadExecutor.awaitTermination(300000, TimeUnit.MILLISECONDS);
             } catch (InterruptedException e) {
                 e.printStackTrace();
             }
             if (!shutdownClean){
                 threadExecutor.shutdownNow();
             }
         }
    }

    public int getMaxThreadPools(){
        return maxThreadPools;
    }

    public int getMaxThreadsPerPool(){
        return maxThreadsPerPool;
    }

    public int getQueueSizePerPool(){
        return queueSizePerPool;
    }

    public int getUsedThreadPools(){
        // Used thread pools are the ones that were used and not already been released
        return usedThreadPools.size();
    }

    public boolean setQueuePerPoolSize( int size ){
        // This is turned into a delta: with 100 now and a request for 40, the increment is -60.
        return incrQueuePerPoolSize(size-queueSizePerPool);
    }

    public synchronized boolean incrQueuePerPoolSize( int incr ){
        // Sizes below 1 are refused and nothing changes. The new capacity is applied to every
        // known pool, including pools in use.
        if(queueSizePerPool+incr<1)
            return false;
        queueSizePerPool+=incr;
        // needs to update every thread pool known.
        for (PausableThreadPoolExecutor threadPool : threadPoolRefs){
        	((SizeableLinkedBlockingQueue<Runnable>)threadPool.getQueue()).setCapacity(queueSizePerPool);
        }
        return true;
    }

    public boolean setMaxThreadsPerPool( int size ){
        return incrMaxThreadsPerPool( size-maxThreadsPerPool );
    }

    public synchronized boolean incrMaxThreadsPerPool( int incr ){
        if(maxThreadsPerPool+incr<1)
            return false;
        maxThreadsPerPool+=incr;
        // needs to update every thread pool known.
        for (PausableThreadPoolExecutor threadPool : threadPoolRefs){
            // Core and maximum are kept equal, so each pool runs at most maxThreadsPerPool
            // threads.
            threadPool.setCorePoolSize(maxThreadsPerPool);
            threadPool.setMaximumPoolSize(maxThreadsPerPool);
        }
        return true;
    }

    public boolean setMaxThreadPools( int size ){
        return incrMaxThreadPools(size-maxThreadPools);
    }

    // Increase or decrease the number of thread pools
    public synchronized boolean incrMaxThreadPools( int incr ){
        // Lowering the limit shuts down no pool right away. Extra pools are dropped one by one as
        // they are released in processJobEvent.
        if( maxThreadPools+incr<1 )
            return false;

        maxThreadPools+=incr;
        // Update the queue attribute
        queuePool.setCapacity(maxThreadPools);

        // If thread poll were added... add one item to the queue

        if(incr>0){
            PausableThreadPoolExecutor tp=getNewThreadPool();
            tp.allowCoreThreadTimeOut(true);
            threadPoolRefs.add(tp);
            createdPools++;
            queuePool.add(tp);
            notifyAll();
        }
        return true;
    }
    
    public int getCreatedThreadPools(){
    	return createdPools;
    }
}
