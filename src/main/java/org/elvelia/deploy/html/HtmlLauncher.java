/*
 * Shows an HTML page in a Swing window and turns activated links into actions: opening an external
 * URL, running a command, starting a Java class or loading another page. main picks the page from
 * its first argument or from the installer home's resources/index.html. load then looks for an
 * OS-specific variant of that page before reload shows it in a fresh editor pane. The url field is
 * shared state: both load methods set it, reload reads it, and relative load: links resolve
 * against it. Meta+R anywhere in the application reloads the current page.
 */
package org.elvelia.deploy.html;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import org.elvelia.jnlp.installer.JnlpInstaller;

public class HtmlLauncher implements HyperlinkListener
{
    /**
     * The page currently shown. The load methods set it before calling reload, and relative load:
     * links resolve against its path.
     */
    private URL url;
    private JFrame frame;
    /**
     * Replaced by a new pane on every reload, so any other reference to an earlier pane goes
     * stale.
     */
    private JEditorPane editorPane = new JEditorPane();
    private JScrollPane scroll;
    
    public static void main(String[] args) throws IOException
    {
        HtmlLauncher launcher = new HtmlLauncher();
        URL url = null;
        if(args != null && args.length > 0) {
            // The first argument is taken as a local file path.
            File file = new File(args[0]);
            url = file.toURL();
        } else {
        	// The installer home must be a URL string, and a home that does not use the file
        	// protocol ends the program with status 1.
        	URL installerHomeURL = new URL(JnlpInstaller.getInstallerHome());
        	if(!installerHomeURL.getProtocol().equals("file")) {
        		System.err.println("JnlpInstaller currently only works with a file based installer home.");
        		System.exit(1);
        	}
        	// For example, a home of file:/opt/inst gives file:/opt/inst/resources/index.html.
        	url = new URL(installerHomeURL.toExternalForm() + "/resources/index.html");
        }

        launcher.load(url);
    }

	/**
	 * The frame is shown before any page is loaded, and closing it exits the JVM.
	 */
	public HtmlLauncher()
	{
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(this);
		
		frame = new JFrame("Launcher");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		scroll = new JScrollPane(editorPane);
        frame.getContentPane().add(scroll);
        frame.setSize(800,600);
        frame.setVisible(true);
        
        // The dispatcher is registered with the current focus manager, so it sees key events
        // before whichever component has focus.
        KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        KeyEventDispatcher reloadDispatcher = new KeyEventDispatcher() {
			
			public boolean dispatchKeyEvent(KeyEvent e)
			{
				// Only the release of R with Meta held triggers a reload, and returning true
				// consumes the event. Every other key passes on unchanged.
				if(e.getID() == KeyEvent.KEY_RELEASED &&
        				(e.getModifiersEx() & KeyEvent.META_DOWN_MASK) != 0 &&
        				e.getKeyCode() == KeyEvent.VK_R) {
					try {
						reload();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					System.out.println("reloading");
					return true;
				}
				return false;
			}
		};
        focusManager.addKeyEventDispatcher(reloadDispatcher);
	}
	
	/**
	 * The last period of the whole URL string splits base from extension, so the URL must contain
	 * one. With os.name "Mac OS X", file:/a/index.html becomes file:/a/index.macosx.html.
	 */
	public void load(URL htmlUrl) throws IOException {
        String osName = System.getProperty("os.name");
        osName = osName.replaceAll(" ", "").toLowerCase();

        // Look for a file that ends in os.name suffix
        String urlString = htmlUrl.toExternalForm();
        int extensionPeriod = urlString.lastIndexOf('.');
        String urlBase = urlString.substring(0, extensionPeriod);
        String urlExt = urlString.substring(extensionPeriod + 1);
        String osFileString = urlBase + "." + osName + "." + urlExt;
        url = new URL(osFileString);

        try {
            // Opening and at once closing the stream only tests whether the OS-specific page
            // exists. Any IOException falls back to the given URL.
            InputStream openStream = url.openStream();
            openStream.close();
        } catch (IOException e) {
            url = htmlUrl;
        }
        
        reload();
    }

	/**
	 * Same OS-suffix lookup as load(URL), but on a file path, with existence checked through
	 * File.exists rather than by opening a stream.
	 */
	public void load(String fileString) throws IOException {
        String osName = System.getProperty("os.name");
        osName = osName.replaceAll(" ", "").toLowerCase();

        int extensionPeriod = fileString.lastIndexOf('.');
        String fileBase = fileString.substring(0, extensionPeriod);
        String fileExt = fileString.substring(extensionPeriod + 1);
        
        String osFileString = fileBase + "." + osName + "." + fileExt;

        File file = new File(osFileString);
        if(!file.exists()) {
            file = new File(fileString);
        }
        url = file.toURL();
        reload();
	}

	public void reload() throws IOException
	{
        // A fresh pane makes setPage fetch the page again, because setPage on a pane already
        // showing the same URL does not reload it.
        editorPane = new JEditorPane();
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(this);
		
		scroll.setViewportView(editorPane);
		editorPane.setPage(url);
		
        // keep the frame title in sync with the loaded page's title
        editorPane.addPropertyChangeListener("page", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
		    {
				// Assumes the loaded content is HTML, since the document is cast to HTMLDocument
				// to read its title property.
				Dictionary documentProperties = 
					((HTMLDocument) editorPane.getDocument()).getDocumentProperties();
				String title = (String) documentProperties.get("title");
				if(title == null) {
				    title = "Launcher";
				}
				frame.setTitle(title);
		    }
		});
	}

	/**
	 * Only ACTIVATED events act; entered and exited events return at once. The link is then
	 * matched by prefix against http:/file:, exec:, java: and load:.
	 */
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		String linkTarget = e.getDescription();
		
		if(e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
		    return;
		{
	        // Every "file:" in the installer home is removed. A home of file:/opt/inst turns
	        // ${jar-home}/x.jar into /opt/inst/x.jar.
	        String installerHome = JnlpInstaller.getInstallerHome().replace("file:", "");
	        linkTarget = linkTarget.replace("${jar-home}", installerHome);

            if (linkTarget.startsWith("http:") || linkTarget.startsWith("file:")) {
                try {
                    // If no viewer could be launched, control falls through, but none of the later
                    // prefixes match, so the click has no effect.
                    if (showDocument(new URL(linkTarget))) {
                        return;
                    }
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    return;
                }
			} 
			
			if(linkTarget.startsWith("exec:")) 
			{
				try {
					// The rest of the link after exec: is the command line, which Runtime.exec
					// splits on whitespace.
					Process process = Runtime.getRuntime().exec(linkTarget.substring(5));
					final InputStream stderr = process.getErrorStream();
					// Both output streams are drained on their own threads so the child does not
					// block once a pipe buffer fills. Each byte is printed as a single char.
					Thread drainer = new Thread()
					{
						public void run()
						{
							boolean running = true;
							while (running) {
								try {
									int c = stderr.read();
									if (c != -1) {
                                        System.err.print((char) c);
									}
									else {
										running = false;
                                    }
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
                        }
					};
					drainer.start();
					final InputStream stdout = process.getInputStream();
					new Thread()
					{
						public void run()
						{
							try {
								int c;
								while ((c = stdout.read()) != -1) {
									System.out.print((char) c);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}.start();
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
                    return;
				}
			}
			
			if(linkTarget.startsWith("java:")) 
			{
				try {
					// For example, java:com.x.Foo?name=bob&mode=a gives class com.x.Foo with query
					// name=bob&mode=a.
					String classNamePlusQuery = linkTarget.substring(5);
					int queryStart = classNamePlusQuery.indexOf('?');
					String query = null;
					String className = classNamePlusQuery;

					if (queryStart != -1) {
                        query = classNamePlusQuery.substring(queryStart + 1);
                        className = classNamePlusQuery.substring(0, queryStart);
                    }

                    Class clazz = getClass().getClassLoader().loadClass(className);

                    // A Runnable needs a public no-argument constructor. Each key=value pair calls
                    // the matching one-String setter, so name=bob calls setName("bob"), and then
                    // run starts on a new thread.
                    if (Runnable.class.isAssignableFrom(clazz)) {
                        Runnable runnable = (Runnable) clazz.newInstance();
                        if (query != null) {
                            StringTokenizer params = new StringTokenizer(query, "&");
                            while (params.hasMoreElements()) {
                                String param = params.nextToken();
                                int equalsIndex = param.indexOf('=');
                                // A parameter with no '=' makes substring throw, and the catch
                                // below prints the error.
                                String key = param.substring(0, equalsIndex);
                                String value = param.substring(equalsIndex + 1);
                                String methodName =
                                    "set" + key.substring(0, 1).toUpperCase()
                                        + key.substring(1);
                                Method method =
                                    clazz.getMethod(methodName, new Class[] { String.class });
                                method.invoke(runnable, new Object[] { value });

                            }
                        }

                        new Thread(runnable).start();
                    } else {
                        String[] argsArray = null;
                        if (query != null) {
                            // For a non-Runnable class, the query parts become main's arguments
                            // unchanged, so the example passes {"name=bob", "mode=a"}.
                            Vector argsv = new Vector();
                            StringTokenizer args = new StringTokenizer(query, "&");
                            while (args.hasMoreElements()) {
                                String arg = args.nextToken();
                                argsv.add(arg);
                            }
                            argsArray = (String[]) argsv.toArray(new String[] {});
                        } else {
                            argsArray = new String[] {};
                        }

                        if (clazz.toString().indexOf("OTViewer") > -1) {
                            System.setProperty("otrunk.view.demo", "true");
                        }
                        // kinda ugly looking code for passing arrays to a
                        // method, but this should work
                        Class[] type = { argsArray.getClass() };
                        Method main = clazz.getMethod("main", type);
                        // The array is wrapped in an Object[] so invoke passes it as main's single
                        // argument instead of spreading it. main runs on the current thread,
                        // unlike the Runnable case.
                        Object[] passedArgv = { argsArray };
                        main.invoke(null, passedArgv);
                    }
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			
			if(linkTarget.startsWith("load:"))
			{
                // A target without http: or file: is relative to the current page's directory.
                // With url file:/opt/inst/resources/index.html, load:help.html becomes
                // file:/opt/inst/resources/help.html.
                if (!linkTarget.substring(5).startsWith("http:")
                    && !linkTarget.substring(5).startsWith("file:")) {
                    try {
                        // resolve the link relative to the current page's directory
                        String[] urlpath = url.getPath().split("/");
                        String urlParent = url.getPath().substring(0, 
                            url.getPath().length() - urlpath[urlpath.length-1].length());
                        String prefix = new URL(url, urlParent).toExternalForm();
                        // Going through load means the OS-specific variant of the target page is
                        // also tried.
                        load(new URL(prefix + linkTarget.substring(5)));
                        return;
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                        return;
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        return;
                    }
                }

                try {
                    load(new URL(linkTarget.substring(5)));
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return;
			}
		}
	}

    /**
     * The parameter shadows the url field. JNLP is tried first, then the platform's open or start
     * command, and true means only that a launcher process was started.
     */
    public boolean showDocument(URL url) {
        if (jnlpShowDocument(url)) {
            return true;
        }

        String osName = System.getProperty("os.name");
        if (osName.equals("Mac OS X")) {
            try {
                Runtime.getRuntime().exec(new String[] { "open", url.toExternalForm() });
                return true;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        if (osName.startsWith("Windows")) {
            try {
                Runtime.getRuntime().exec(
                    new String[] { "cmd", "/c", "start", url.toExternalForm() });
                return true;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // Reached on platforms other than Mac OS X and Windows, or when launching the command
        // failed.
        System.err.println("Opening links outside of jnlp on " + osName + " is not supported yet");

        return false;
    }
    
    public boolean jnlpShowDocument(URL url) {
        try {
            // Reflection lets this run without the JNLP API on the classpath. A missing
            // ServiceManager class quietly returns false, and other failures are printed and also
            // return false.
            Class serviceManager = Class.forName("javax.jnlp.ServiceManager");
            Method lookupMethod = serviceManager.getMethod("lookup", new Class[] { String.class });
            Object basicService = lookupMethod.invoke(null, new Object[]{"javax.jnlp.BasicService"});
            Method showDocument = basicService.getClass().getMethod("showDocument", new Class[] {URL.class});
            // True is returned once the call completes without throwing, whatever showDocument
            // itself returns.
            showDocument.invoke(basicService, new Object[] {url});
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Exception exp) {
            System.err.println("Can't open external link.");
            exp.printStackTrace();
            return false;
        }
    }
}
