/*
 * Imports JNLP applications by running javaws once for each pair of arguments, with progress shown
 * in a Swing monitor. The base URL comes from the jnlp.import.codebase property or, when that is
 * unset, from the JNLP BasicService. Each pair's relative paths are appended to that base.
 * Commands run one after another, each waited on, and the process exits with 1 if any of them
 * failed.
 */
package org.elvelia.jnlp.installer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ProgressMonitor;

public class WebstartLauncher
{
	public static void main(String[] args)
		throws ClassNotFoundException, SecurityException, NoSuchMethodException,
		IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException, InterruptedException
	{
		ProgressMonitor monitor = new ProgressMonitor(null,
		      "Installing Jnlp(s)",
		      "Preparing...                              ", 1, 100);
		monitor.setMillisToDecideToPopup(0);
		monitor.setProgress(1);
		URL codebase = null;
		String codebaseProp = System.getProperty("jnlp.import.codebase");
		if (codebaseProp == null) {
			// The JNLP API is reached through reflection, so javax.jnlp is never referenced at
			// compile time.
			Class serviceManager = Class.forName("javax.jnlp.ServiceManager");
			Method lookupMethod = serviceManager.getMethod("lookup", new Class[] { String.class });
			Object basicService = lookupMethod.invoke(null, new Object[] { "javax.jnlp.BasicService" });
			Class bsClass = basicService.getClass();
			Method getCodeBase = bsClass.getMethod("getCodeBase", null);
			codebase = (URL) getCodeBase.invoke(basicService, null);
			System.err.println("jnlp codebase: " + codebase.toExternalForm());
		}
		else {
			codebase = new URL(codebaseProp);
		}
		System.err.println("import codebase: " + codebase.toExternalForm());
		
		ArrayList commands = new ArrayList();
		// Arguments come in pairs: a codebase path at even index i, followed by its jnlp path at i
		// + 1.
		for (int i = 0; i < args.length; i +=2) {
			String contextRelativeCodebase = args[i].trim();
			String contextRelativeJnlp = args[i + 1].trim();
			commands.add(new String[] { "javaws", "-wait", "-codebase", codebase.toExternalForm() + contextRelativeCodebase, "-import", codebase.toExternalForm() + contextRelativeJnlp });
		}
		Runtime runtime = Runtime.getRuntime();
		// Integer division spreads 99 points across the commands. With 3 commands each adds 33,
		// and 1 + 99 gives 100. With 7 commands each adds 14, reaching only 99, and the final
		// setProgress(100) closes the gap.
		int progressIncrement = 99 / commands.size();
		System.err.println("progress increment: " + progressIncrement);
		int currentProgress = 1;
		int exitStatus = 0;
		for (int i = 0; i < commands.size(); i ++) {
			String[] command = (String[]) commands.get(i);
			String note = "installing jnlp " + (i + 1) + " of " + commands.size();
			monitor.setNote(note);
			// Cancellation is checked only before each command starts, so a javaws already running
			// is still waited for.
			if (monitor.isCanceled()) {
				break;
			}
			System.err.println(note);
			Process commandProc = runtime.exec(command);
			// A failed import does not stop the loop; it only makes the final exit status 1.
			if (commandProc.waitFor() != 0) {
				exitStatus = 1;
			}
			currentProgress += progressIncrement;
			System.err.println("setting progress: " + currentProgress);
			monitor.setProgress(currentProgress);
		}
		monitor.setProgress(100);
		System.exit(exitStatus);
	}
}
