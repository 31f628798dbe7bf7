package org.elvelia.jnlp.installer;

import org.mortbay.component.LifeCycle;

/**
 * The JnlpServer of the Jetty home in resources/jnlp-server.zip: its
 * etc/jetty.xml adds this listener to the server.
 */
public class JettyJnlpServer implements JnlpServer, LifeCycle.Listener
{
	private LifeCycle server;
	
	public void lifeCycleStarted(LifeCycle event)
	{
		server = event;
		try {
			JnlpInstaller.afterServerStart(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stop() throws Exception
	{
		server.stop();
	}
	
	public void lifeCycleStarting(LifeCycle event)
	{
	}
	
	public void lifeCycleFailure(LifeCycle event, Throwable cause)
	{
	}
	
	public void lifeCycleStopping(LifeCycle event)
	{
	}
	
	public void lifeCycleStopped(LifeCycle event)
	{
	}
}
