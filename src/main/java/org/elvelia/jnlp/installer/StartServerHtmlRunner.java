/*
 * Runnable that starts JnlpInstaller's server, printing any exception instead of rethrowing.
 */
package org.elvelia.jnlp.installer;

public class StartServerHtmlRunner implements Runnable
{
	public void run()
	{
		try {
			JnlpInstaller.startServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
