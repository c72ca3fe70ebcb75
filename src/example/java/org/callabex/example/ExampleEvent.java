/*
 * Event type of the example log, with only what AbstractPerfEvent declares.
 */
package org.callabex.example;

import org.callabex.log.AbstractPerfEvent;

public class ExampleEvent extends AbstractPerfEvent {
	private static final long serialVersionUID = 1L;
}
