/*
 * Asks the running Aspire application, found through Utilities.getApplicationFromClass, for a new
 * Batch and rethrows any failure from that lookup or creation as one AspireException.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.Batch;

public class BatchFactory {

	/**
	 *  Creates a new instance of Batch.
	 * @return Batch
	 * @throws AspireException
	 */
	public static Batch newInstance() throws AspireException {

        try {
            AspireApplication aspireApp = Utilities.getApplicationFromClass();
            return aspireApp.getNewBatch();
        } catch ( AspireException ae ) {
            // The original exception is kept as the cause under a fixed message key, so the real
            // lookup or creation error is still visible.
            throw new AspireException("aspire.application.BatchFactory.cannot-create-batch",
                                         ae, "Cannot create a new instance of Batch");
        }
	
	}

}
