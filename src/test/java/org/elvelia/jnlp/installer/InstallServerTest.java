/*
 * Checks the install server from outside: it reaches localhost:8080 by socket and HTTP and looks
 * for sample.jnlp in the directory named by the JAVAWS_CACHE environment variable. startServer
 * runs StartServerHtmlRunner on its own thread and waits until the port accepts connections;
 * stopServer presses the OK dialog through Gui and checks the port closed. Each test begins with
 * the cache file deleted, so its presence shows that test's import.
 */
package org.elvelia.jnlp.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The runners of the installer page against the Jetty home of resources/jnlp-server.zip,
 * with stubs/javaws first on PATH. Start Server runs first, so that Local Install shows
 * that it still imports after Start Server in the same program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstallServerTest
{
	/**
	 * With JAVAWS_CACHE unset the parent is null and the name resolves against the working
	 * directory.
	 */
	private File imported = new File(System.getenv("JAVAWS_CACHE"), "sample.jnlp");
	
	@Before
	public void clearCache()
	{
		imported.delete();
	}
	
	private static boolean listening()
	{
		try {
			// Any accepted connection counts as the server being up; a refused or failed one gives
			// false.
			new Socket("localhost", 8080).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	private static String read(InputStream in) throws IOException
	{
		// Each byte becomes one char; the stream is closed once it is read to its end.
		StringBuffer text = new StringBuffer();
		int c;
		while((c = in.read()) != -1) {
			text.append((char) c);
		}
		in.close();
		return text.toString();
	}
	
	private Thread startServer() throws Exception
	{
		Thread runner = new Thread(new StartServerHtmlRunner());
		runner.start();
		Gui.waitFor("the server", new Gui.Condition() {
			public boolean holds()
			{
				return listening();
			}
		});
		return runner;
	}
	
	private void stopServer(Thread runner) throws Exception
	{
		Gui.pressOk("Installation Server is running, click ok to stop it.");
		// Waits at most ten seconds for the runner to end; the check below then requires the port
		// to be closed.
		runner.join(10000);
		assertFalse(listening());
	}
	
	@Test
	public void startServerServesSampleUntilOkIsPressed() throws Exception
	{
		Thread runner = startServer();
		String served = read(new URL("http://localhost:8080/sample.jnlp").openStream());
		assertTrue(served, served.contains("href=\"sample.jnlp\""));
		stopServer(runner);
	}
	
	@Test
	public void thenLocalInstallImportsSampleAndStopsServer() throws Exception
	{
		// Runs on the test thread, so run must return by itself, having imported and left no
		// server listening.
		new LocalInstallHtmlRunner().run();
		assertTrue(imported.exists());
		assertFalse(listening());
	}
	
	@Test
	public void webstartLauncherImportsPairThroughJavaws() throws Exception
	{
		Thread runner = startServer();
		// A separate JVM on target/classes, with an empty first argument and the codebase given as
		// a system property.
		ProcessBuilder builder = new ProcessBuilder(new String[] {
				System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"-Djnlp.import.codebase=http://localhost:8080/",
				WebstartLauncher.class.getName(), "", "sample.jnlp" });
		// Stderr merged into stdout, so reading one stream to its end drains the process and
		// waitFor cannot hang on a full pipe.
		Process launcher = builder.redirectErrorStream(true).start();
		String output = read(launcher.getInputStream());
		assertEquals(output, 0, launcher.waitFor());
		assertTrue(output, imported.exists());
		stopServer(runner);
	}
}
