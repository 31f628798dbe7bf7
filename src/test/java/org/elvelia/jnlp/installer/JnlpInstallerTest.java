/*
 * Starts the installer's entry points as a user would and checks, through Gui, the window or
 * notice dialog each one shows.
 */
package org.elvelia.jnlp.installer;

import org.junit.Test;

public class JnlpInstallerTest
{
	@Test
	public void opensDefaultPageOfInstallerHome() throws Exception
	{
		JnlpInstaller.main(new String[] {});
		Gui.frameTitled("JNLP Installer");
	}
	
	@Test
	public void opensPageGivenAsArgument() throws Exception
	{
		JnlpInstaller.main(new String[] { "target/installer-home/resources/index.html" });
		Gui.frameTitled("HTML Launcher");
	}
	
	@Test
	public void fixWebStartOnlyShowsNoticeOffMac() throws Exception
	{
		// Own thread, since the runner waits for its dialog to be closed.
		Thread runner = new Thread(new FixWebStartRunner());
		runner.start();
		Gui.pressOk("The Java Web Start Fix will not be applied because this computer is not a Mac");
		runner.join(10000);
	}
}
