/*
 * Runs the Java Web Start fix through JnlpInstaller, but only on a Mac. Any other system gets a
 * notice dialog and no fix.
 */
package org.elvelia.jnlp.installer;

import java.io.IOException;

import javax.swing.JOptionPane;

public class FixWebStartRunner implements Runnable
{
	public void run()
	{
		String os = System.getProperty("os.name");
		// The check is a case-sensitive substring test on os.name, so both "Mac" and "mac" count
		// as a Mac.
		if(os.indexOf("Mac") == -1 && os.indexOf("mac") == -1){
			JOptionPane.showMessageDialog(null,
					"The Java Web Start Fix will not be applied because this computer is not a Mac",
					"Notice", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try {
			JnlpInstaller.runJavaWebStartFix();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
