/*
 * Installs Java Web Start applications from a bundled server archive, or opens an HTML launcher
 * page when run from main. localInstall and startServer both extract the server archive from the
 * installer home into a temporary directory, point the jetty.home property at it and run the Jetty
 * start class. The server then calls afterServerStart, which reads justStartServer to decide
 * whether to run the javaws import commands and stop the server, or to leave it running for
 * startServer's dialog. The monitor, server reference and extraction flag are static state shared
 * across these calls, so setupJettyHome must run before the server starts, and jnlpServer is set
 * only once afterServerStart has been called.
 */
package org.elvelia.jnlp.installer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;

import org.elvelia.deploy.html.HtmlLauncher;

public class JnlpInstaller {
	/**
	 * Shared progress dialog, replaced by each of localInstall, runJavaWebStartFix and
	 * startServer; setupJettyHome and afterServerStart update it only when it is non-null.
	 */
	public static 				 ProgressMonitor 		monitor;
	/**
	 * Temporary directory the server archive is extracted into; its canonical path becomes the
	 * jetty.home system property.
	 */
	private static 	 File 				jettyHome;
	private static 	 String 		installerHomeUrlStr = 
 						System.getProperty("installer.home");
	/**
	 * Set just before the server starts, false by localInstall and true by startServer, and read
	 * by afterServerStart to choose between installing and only signalling readiness.
	 */
	private static 	 boolean		justStartServer = false;
	/**
	 * Assigned only in afterServerStart; startServer and afterServerStart both call stop on it, so
	 * they rely on the server having called back first.
	 */
	private static		JnlpServer		jnlpServer;
	
	/**
	 * Makes setupJettyHome extract only once per run, so a later install or server start reuses
	 * the same directory.
	 */
	private static		boolean		jettyExtracted = false;
	
	/**
	 * Start time for the elapsed seconds in the exit log; localInstall resets it, so after an
	 * install the exit log measures from the install start.
	 */
	private static		long		startMillis;
	
	/**
	 * Prefixes the message with the current date and flushes, so lines appear promptly even when
	 * output is piped.
	 */
	public static void log(String msg)
	{
		System.out.println("[" + new Date()+ "]"+ " " + msg);
		System.out.flush();
	}
	
	public static void main(String []args)
		throws IOException
	{
		log("Starting JnlpInstaller");
		
		startMillis = System.currentTimeMillis();
		// Logs the total runtime at JVM exit; dividing by 1000.0 keeps the fraction, so 2500 ms
		// prints 2.5s.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				log("Exiting JnlpInstaller (" +
						((System.currentTimeMillis() - startMillis) / 1000.0) + "s)");
				System.out.flush();
			}
		});
		
		HtmlLauncher launcher = new HtmlLauncher();
		
		// With no argument the default page under the installer home is shown; otherwise the first
		// argument is handed to the launcher as is.
		if(args == null || args.length == 0){
		    URL installerHomeURL = new URL(getInstallerHome());
		    
		    // Only a file-protocol home is accepted; any other protocol ends the process with
		    // status 1 before a page is loaded.
		    if(!installerHomeURL.getProtocol().equals("file")){
		        System.err.println("JnlpInstaller currently only works with a file based installer home.");
		        System.exit(1);
		    }
		    
		    URL defaultPage = new URL(installerHomeURL.toExternalForm() + "/resources/jnlp-installer.html");
		    
		    // Opening and closing the stream probes that the default page exists, so a missing
		    // file exits with status 1 and a message instead of failing inside the launcher.
		    try {
                InputStream stream = defaultPage.openStream();
                stream.close();
            } catch (IOException e) {
                System.err.println("Could not find default html file: " + defaultPage.toExternalForm());
                
                System.exit(1);
            }
		    
		    launcher.load(defaultPage);
		}
		else {
            launcher.load(args[0]);    
		}
	}
	
	public static String getInstallerHome()
	{
		if(installerHomeUrlStr != null) return installerHomeUrlStr;
		
		// Check to see if they set the system property
		installerHomeUrlStr = System.getProperty("installer.home");
		
		// For example a class URL of
		// jar:file:/opt/inst/setup.jar!/org/elvelia/jnlp/installer/JnlpInstaller.class has a path
		// that is cut at the '!' and then at the last slash, giving file:/opt/inst as the home.
		if(installerHomeUrlStr == null){
	        URL classURL = JnlpInstaller.class.getResource("JnlpInstaller.class");
	        
	        // Without the property, the home can only be derived when the class was loaded from a
	        // jar; any other location exits with status 1.
	        if(!classURL.getProtocol().equals("jar")){
	        	System.err.println("JnlpInstaller is not being run from a " +
	        			"jar, and 'installer.home' system property is not " +
	        			" set.");
	        	System.err.println("The location of JnlpInstaller was found to be: ");
	        	System.err.println("      " + classURL.toExternalForm());
	        
	        	System.err.println("If you are running in a developement environment " +
	        			"you need to checkout sail-dashboard, run the " +
	        			"create_install_home script, and set installer.home " +
	        			"system property to point to sail-dashboard/installer-home.");
	        	
	        	System.exit(1);
	        }
	        
	        // Parse the jar url to get the location of the jar file
	        
	        String jarStr = classURL.getPath().substring(0,
	                classURL.getPath().indexOf('!'));
	        
	        // take off the jar file name
	        
	        installerHomeUrlStr = jarStr.substring(0, jarStr.lastIndexOf('/'));
		}
        
        System.out.println("installer home url: " + installerHomeUrlStr);
        
        return installerHomeUrlStr;
	}
	
	public static void localInstall()
		throws IOException
	{
		log("Starting Local Install");
		startMillis = System.currentTimeMillis();
		
		String osName = System.getProperty("os.name");
		
		// Runs only when runWebstartFix is set and os.name contains Mac; the fix creates its own
		// monitor, which the install monitor below then replaces.
		if(runWebstartFix && osName.indexOf("Mac") > -1) {
			runJavaWebStartFix();
		}
		
		monitor = new ProgressMonitor(null, "Installing Jnlp(s)", "Initializing" + 
				"                                   ", 1, 100);
		monitor.setMillisToDecideToPopup(0);
		monitor.setProgress(1);
		
		setupJettyHome();
		
		// Must be false before the server starts, so that afterServerStart runs the import
		// commands and then stops the server.
		justStartServer = false;
		
        // Starts Jetty from the jetty.home set by setupJettyHome; the server calls
        // afterServerStart, and the finish time is logged once this call returns.
        org.mortbay.start.Main.main(new String[] {});
        
        log("Finished Local Install (" +
        		((System.currentTimeMillis() - startMillis) / 1000.0) + "s)");
	}
	
	static private boolean runWebstartFix = false;
	/**
	 * Shell command sequences, one per OS and Java version case, that work in /tmp: download an
	 * archive, unzip it, update one entry of a javaws.jar with zip -u, remove the temporary files
	 * and return to the previous directory. The jar path and the use of sudo differ between them.
	 */
	static private String WS_FIX_OSX_10_4_JAVA_1_5_0_06 =
		"cd /tmp; " +
		"curl http://files.example/attachments/jardiff_strings_file.zip > jardiff_strings_file.zip; " +
		"unzip jardiff_strings_file.zip; " +
		"sudo zip -u '/Applications/Utilities/Java/J2SE 5.0/Java Cache Viewer.app/Contents/MacOS/lib/javaws.jar' " +
			"com/sun/javaws/jardiff/resources/strings.properties; " +
		"rm com/sun/javaws/jardiff/resources/strings.properties jardiff_strings_file.zip; " +
		"cd -";
	
	static private String WS_FIX_OSX_10_4_JAVA_1_5_0_13 =
		"cd /tmp ; " +
		"curl http://files.example/attachments/jardiff_strings_file.zip > jardiff_strings_file.zip ; " +
		"unzip jardiff_strings_file.zip ; " +
		"zip -u '/Applications/Utilities/Java/Java Web Start.app/Contents/MacOS/lib/javaws.jar' " +
			"com/sun/javaws/jardiff/resources/strings.properties ; " +
		"rm com/sun/javaws/jardiff/resources/strings.properties jardiff_strings_file.zip ; " +
		"cd -";
	
	static private String WS_FIX_OSX_10_5_JAVA_1_5_0_13 =
		"cd /tmp ; " +
		"curl http://files.example/attachments/jardiff_strings_file.zip > jardiff_strings_file.zip ; " +
		"unzip jardiff_strings_file.zip ; " +
		"sudo zip -u '/System/Library/Frameworks/JavaVM.framework/Home/lib/javaws.jar' " +
			"com/sun/javaws/jardiff/resources/strings.properties ; " +
		"rm com/sun/javaws/jardiff/resources/strings.properties jardiff_strings_file.zip ; " +
		"cd -";
	
	/**
	 * Wrap a shell command as an AppleScript do shell script statement that runs with
	 * administrator privileges.
	 */
	static private String OSASCRIPT_START = "Do shell script \"";
	static private String OSASCRIPT_END = "\" with administrator privileges";
	
	
	public static void runJavaWebStartFix()
		throws IOException
	{
		log("Starting to apply Web Start Fix");

		monitor = new ProgressMonitor(null, "Applying Web Start Fix", "Initializing" + 
				"                                   ", 1, 100);
		monitor.setProgress(1);

		String osVersion = System.getProperty("os.version");
		String javaVersion = System.getProperty("java.version");
		String command;
		// A 10.4 os.version with Java 1.5.0_06 or _07 gets the first command, other 10.4 Java
		// versions get the second, and every other OS version gets the third; for example 10.4.11
		// with 1.5.0_13 selects the second.
		if(osVersion.indexOf("10.4.") > -1) {
			if(javaVersion.indexOf("1.5.0_06") > -1 ||
				javaVersion.indexOf("1.5.0_07") > -1) {
				command = WS_FIX_OSX_10_4_JAVA_1_5_0_06;
			} else {
				command = WS_FIX_OSX_10_4_JAVA_1_5_0_13;
			}
		}
		else {
			command = WS_FIX_OSX_10_5_JAVA_1_5_0_13;
		}
		
	    // The argument array keeps the whole script as a single -e argument, where exec with one
	    // string would split it on spaces.
	    String asScript[] = new String[]{
	    		"osascript",
	    		"-e",
	    		OSASCRIPT_START + command + OSASCRIPT_END
	    		};
	        
	    Process commandProc =
	    	Runtime.getRuntime().exec(asScript);
	
	    // Stays -1 if the wait is interrupted, which the check below treats as not applied.
	    int exitValue = -1;
	    try {
	    	exitValue = commandProc.waitFor();
	    }
	    catch (InterruptedException ex) {
	    	ex.printStackTrace();
	    }
	    
	    if(exitValue == 0){
	    	monitor.setProgress(100);
	    	log("Finished applying Web Start Fix");
	    }
	    else {
	    	monitor.close();
	    	log("Did not apply Web Start Fix");
	    }
	}
	
	public static void startServer()
		throws Exception 
	{
		monitor = new ProgressMonitor(null, "Starting Server", "Initializing" + 
				"                                   ", 1, 100);
		monitor.setMillisToDecideToPopup(0);
		monitor.setProgress(1);
		
		setupJettyHome();
		
		// True makes afterServerStart leave the server running and only fill the monitor, so this
		// method can stop the server after the dialog.
		justStartServer = true;
		
        org.mortbay.start.Main.main(new String[] {});
        
        monitor.setProgress(100);
        
        // The modal dialog blocks until it is dismissed, and then the server stored by
        // afterServerStart is stopped.
        JOptionPane.showMessageDialog(null, "Installation Server is running, click ok to stop it.");
        
        jnlpServer.stop();
	}
	
	public static void setupJettyHome()
			throws IOException
	{
		// The note is set even when extraction was already done; the early return below then keeps
		// the existing directory.
		if(monitor != null) monitor.setNote("Extracting Installation Files");
			
		if(jettyExtracted) return;
			
		URL jnlpServerZipURL = new URL(JnlpInstaller.getInstallerHome() +
		"/resources/jnlp-server.zip");
        
		// createTempFile only reserves a unique name; the file is deleted and recreated as a
		// directory at the same path.
		jettyHome = File.createTempFile("JnlpServer", "");
		
		jettyHome.delete();
		jettyHome.mkdirs();
		
		// Registered before its contents, so on exit the entries registered in unzip are deleted
		// first and the directory is empty when its turn comes, because exit deletion runs in
		// reverse order of registration.
		jettyHome.deleteOnExit();
		
		InputStream dataIn = jnlpServerZipURL.openStream();
		
		// Reading through this stream drives its own progress dialog from the bytes consumed, and
		// the dialog shows at once because its popup delay is set to zero.
		ProgressMonitorInputStream pmInStream =
            new ProgressMonitorInputStream(
            		null,
                    "Extracting Installation Files",
                    dataIn);
		
		// Disable the delay
		pmInStream.getProgressMonitor().setMillisToPopup(0);
		
		try {
        	
        	unzip(pmInStream,
                  jettyHome);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        	// Cancelling in the progress dialog makes the read fail, so a cancel ends the process
        	// with status 0, while any other error shows a message and exits with status 1.
        	boolean canceled = pmInStream.getProgressMonitor().isCanceled();
        	pmInStream.close();
        	if(canceled) System.exit(0);
            JOptionPane.showMessageDialog(null,
                    "Error Extracting Installation Files");
            System.exit(1);
        }
        
        pmInStream.close();

        // Jetty reads jetty.home to find the extracted server files, so this must be set before
        // the start class runs.
        System.setProperty("jetty.home", jettyHome.getCanonicalPath());
        
        // Set only after a full extraction, because every failure path above exits the process.
        jettyExtracted = true;
	}
	
	/**
	 * Writes each archive entry under dir by its entry name and registers every path for deletion
	 * on exit. A file's parent directory must already exist, so directory entries need to come
	 * before the files inside them.
	 */
	public static void unzip(InputStream fis, File dir) 
		throws FileNotFoundException, 
		IOException 
		{
			long startMillis = System.currentTimeMillis();
			log("Starting unzip");
	    BufferedOutputStream dest = null;
	    // Input is buffered in 16 KB blocks, and file data is copied through an 8192-byte array;
	    // each read returns at most that many bytes until -1 marks the end of the entry.
	    ZipInputStream zis = new ZipInputStream(
	        new BufferedInputStream(fis, 16*Kb));
	    ZipEntry entry;
	    byte data[] = new byte[BUFFER];
	    while((entry = zis.getNextEntry()) != null) {
	       
	       // write the files to the disk
	      File outFile = new File(dir, entry.getName());
	      
		  outFile.deleteOnExit();
	      if(entry.isDirectory()) {
	        outFile.mkdirs();
	        continue;
	      }
	      else {
		       FileOutputStream fos = new FileOutputStream(outFile);
		       dest = new BufferedOutputStream(fos, BUFFER);
		       int count;
		       while( (count = zis.read(data, 0, BUFFER)) 
		              != -1) {
		         dest.write(data, 0, count);
		       }
		       dest.flush();
		       dest.close();
	      }
	    }
	    zis.close();
	    log("Finished Unzip (" +
        		((System.currentTimeMillis() - startMillis) / 1000.0) + "s)");
	 }
	
    static final int Kb = 1024;
    static final int BUFFER = 8192;
    
    /**
     * Called by the JnlpServer. Unless only the server is to be
     * started, runs each of the javaws import commands and then
     * stops the server.
     * 
     * @param server the running jnlp server
     * @throws MalformedURLException 
     * @throws FileNotFoundException 
     */
    public static void afterServerStart(JnlpServer server)
    		throws FileNotFoundException, MalformedURLException,
    		IOException, InterruptedException
    {
    	jnlpServer = server;
    	
    	// In server-only mode the server is left running for startServer to stop, and the monitor
    	// is filled to signal readiness.
    	if(justStartServer){
    		
    		if(monitor != null) monitor.setProgress(monitor.getMaximum());
    		
    		return;
    	}
    	
        URL importCommandsURL = new URL(JnlpInstaller.getInstallerHome() + "/resources/javaws_import_commands");
        	
        Reader importCommandsReader = new InputStreamReader(importCommandsURL.openStream());

        BufferedReader commandReader = new BufferedReader(importCommandsReader);

        ArrayList commands = new ArrayList();
        
        String line = null;
        String command;
        // Each non-blank line, trimmed, is one command; blank lines are skipped so they do not
        // count toward the progress steps.
        while((line = commandReader.readLine()) != null){
        	command = line.trim();
        	if(command.length() == 0) 
        		continue;
        	commands.add(command);
        }
        commandReader.close();
        
        // Launch the javaws client with the jnlps from the
        // jnlp server
        
        Runtime runtime = Runtime.getRuntime();
        
        // Commands share 70 points after a base of 20, using integer division: with 3 commands
        // each adds 23, moving progress from 20 to 43, 66 and 89, and the final step below sets
        // the maximum.
        int progressIncrement = commands.size() == 0 ? 0 : 70 / commands.size();
        int currentProgress = 20;
        
        Process commandProc;
        for(int ci=0; ci<commands.size(); ci++){
        	command = (String)commands.get(ci);
        		
        	String note = "installing jnlp " + (ci+1) + " of " + commands.size();
        	
            if(monitor != null) {
            	monitor.setNote(note);
            	
            	// Cancel is checked before each command, so a command that has already started
            	// finishes, and breaking out still stops the server below.
            	if(monitor.isCanceled()){
    	        	break;
    	        }
            }
            log(note);
	        
            // exec with a single string splits the line on whitespace into the program and its
            // arguments; waiting for each process makes the commands run one after another.
            commandProc = runtime.exec(command);
            
            commandProc.waitFor();

            if(monitor != null) {
            	currentProgress += progressIncrement;
            	
            	monitor.setProgress(currentProgress);
            }
        }
        
        if(monitor != null) monitor.setNote("Stopping Jetty");
        
        // A failure to stop is only printed, so the monitor is still filled afterwards.
        try {
			jnlpServer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(monitor != null) {
			monitor.setProgress(monitor.getMaximum());
		}
    }
}
