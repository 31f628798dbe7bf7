/*
 * Contract for a started server that callers can shut down.
 */
package org.elvelia.jnlp.installer;

public interface JnlpServer
{
	public void stop() throws Exception;
}
