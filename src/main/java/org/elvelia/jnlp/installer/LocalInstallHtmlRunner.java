/*
 * Runnable that performs JnlpInstaller's local install and prints any IOException's stack trace.
 */
package org.elvelia.jnlp.installer;

import java.io.IOException;

public class LocalInstallHtmlRunner implements Runnable
{
	public void run()
	{
		try {
			JnlpInstaller.localInstall();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
