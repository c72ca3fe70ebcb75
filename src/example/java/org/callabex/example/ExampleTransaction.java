/*
 * Transaction type of the example log; @PerfTable gives its table the key id and the indexes
 * listed in indexVec.
 */
package org.callabex.example;

import org.callabex.log.AbstractPerfTransaction;
import org.callabex.log.annotation.PerfTable;

@PerfTable(pk = "id", indexVec = "startTime;name")
public class ExampleTransaction extends AbstractPerfTransaction {
	private static final long serialVersionUID = 1L;
}
