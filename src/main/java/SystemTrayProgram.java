import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileSystemView;

/**
 * This class creates the program that will be executed from a system tray.
 * 
 */
public class SystemTrayProgram {
	
	/** Timer that will check for changes on the server */
	private static Timer timer;
	
	/** Stores the label data for nkuwebmail menu item */
    private static final String nkuwebmailLabel = "NKU Webmail";
    
	/** Stores the label data for blackboard menu item */
    private static final String blackboardLabel = "BlackBoard";
    
	/** Stores the label data for xkcd menu item */
    private static final String xkcdLabel = "XKCD";
    
	/** Stores the label data for spiked math menu item */
    private static final String spikedMathLabel = "Spiked Math";
    
	/** Stores the label data for kick ass menu item */
    private static final String kickassLabel = "Kick Ass Torrents";
    
	/** Stores the label data for smil project menu item */
    private static final String smilProjectLabel = "SMIL Project";
    
	/** Stores the label data for smil cloud menu item */
    private static final String smilCloudLabel = "Cloud Link";
    
	/** Stores the label data for like a boss menu item */
    private static final String likeABossLabel = "Instant Boss";
    
	/** Stores the label data for my downloads menu item */
    private static final String downloadsLabel = "My Downloads";
    
	/** Stores the label data for my documents menu item */
    private static final String myDocumentsLabel = "My Documents";
    
	/** Stores the label data for my images menu item */
    private static final String myImagesLabel = "My Picutes";	
    
    /** Stores the number of files on the cloud, -1 until a count has been read */
    private static int numOfFilesOnCloud = -1;
    
    /**
     * Starts the program.
     * 
     * @param args command line arguments
     */
    public static void main(String[] args) {
    	// A chooser is built only to reach its FileSystemView; the two printed folders are for the
    	// console and nothing else reads them.
    	JFileChooser fileChooser = new JFileChooser();
    	FileSystemView fileSystemView = fileChooser.getFileSystemView();
    	System.out.println(fileSystemView.getDefaultDirectory());
    	System.out.println(fileSystemView.getHomeDirectory());
    	
    	try {
			// If this look and feel cannot be loaded, each failure is only printed and the default
			// look and feel stays in place.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InstantiationException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
    	
        // Tray setup, the first count and the timer all run on the event dispatch thread, so the
        // timer callbacks and this baseline share one thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setupTray();
                // The baseline is read before the timer starts so the first tick compares against
                // a real count. If no count can be read, it stays -1 and the first count that a
                // tick reads becomes the baseline.
                numOfFilesOnCloud = getNumberOfFilesOnCloud();
                checkForNewFilesOnCloud();
            }
        });        
    }

    /** Stores the trayIcon */
    static TrayIcon trayIcon = null;
    
    /**
     * Sets up the system tray.
     */
    public static void setupTray() {
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();

            // The path is resolved relative to this class's package on the classpath.
            URL imgURL = SystemTrayProgram.class.getResource("images/tray.png");
            Image image = Toolkit.getDefaultToolkit().getImage(imgURL);

            PopupMenu popup = new PopupMenu();

            // The icon is kept in a static field because the timer callback shows its balloon
            // messages through it.
            trayIcon = new TrayIcon(image, "My Tray", popup);
 
            ActionListener exitListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    System.out.println("Exiting...");
                    System.exit(0);
                }
            };
            
            // This listener is empty, so activating the icon itself does nothing; only the popup
            // items act.
            ActionListener actionListener = new ActionListener() {
            	public void actionPerformed(ActionEvent e) {
            	}
            };
            
            ActionListener websiteMenuListener = new ActionListener() {
            	public void actionPerformed(ActionEvent e) {
            		String url = "";
            		
            		//get current user's home folder
            		String userHome = System.getProperty("user.home");
            		
                    // Only MenuItems are registered with this listener, so the cast holds.
                    // Dispatch is by label text, so changing a label constant changes both the
                    // shown text and the branch it selects.
                    MenuItem item = (MenuItem) e.getSource();
                    if (nkuwebmailLabel.equals(item.getLabel())) {
                        url = "https://webmail.nku.edu";
                    } else if (blackboardLabel.equals(item.getLabel())) {
                        url = "https://learnonline.nku.edu/webapps/portal/frameset.jsp";
                    } else if (xkcdLabel.equals(item.getLabel())) {
                        url = "http://xkcd.com/";
                    } else if (spikedMathLabel.equals(item.getLabel())) {
                        url = "http://spikedmath.com/";
                    } else if (kickassLabel.equals(item.getLabel())) {
                        url = "http://kickasstorrents.com";
                    } else if (smilProjectLabel.equals(item.getLabel())) {
                        url = "http://media-project.example/";
                    } else if (smilCloudLabel.equals(item.getLabel())) {
                        url = "https://appengine.google.com/dashboard?&app_id=APP_ID";
                    } else if (downloadsLabel.equals(item.getLabel())) {
                        // The Downloads label is used by two items, one in the popup and one in
                        // the websites submenu; both reach this branch.
                        url = new File(userHome, "Downloads").toURI().toString();
                    } else if (myDocumentsLabel.equals(item.getLabel())) {
                        url = new File(userHome, "Documents").toURI().toString();
                    } else if (myImagesLabel.equals(item.getLabel())) {
                        url = new File(userHome, "Pictures").toURI().toString();
                    } else if (likeABossLabel.equals(item.getLabel())) {
                    	url = "http://cdn.instantboss.org/boss.swf";
                    }
            		
            		// A label that matches no branch leaves url empty, and that empty string is
            		// still passed on.
            		Desktop desktop = Desktop.getDesktop();
            		try {
            			URI location = new URI(url);
            			desktop.browse(location);
            			
        			} catch (URISyntaxException e1) {
        				e1.printStackTrace();
        			} catch (IOException ioe) {
        				ioe.printStackTrace();
        			}
            	}
            };            
            
            MenuItem exitItem = new MenuItem("Exit");
            exitItem.addActionListener(exitListener);
            
            Menu websites = new Menu("websites");
            
            MenuItem myImagesItem = new MenuItem(myImagesLabel);
            myImagesItem.addActionListener(websiteMenuListener);
            
            MenuItem myDocsItem = new MenuItem(myDocumentsLabel);
            myDocsItem.addActionListener(websiteMenuListener);
            
            MenuItem myDownloadsItem = new MenuItem(downloadsLabel);
            myDownloadsItem.addActionListener(websiteMenuListener);
            
            // The submenu is added before it is filled. AWT menus may be filled after they are
            // attached, so the order of the two blocks can change.
            popup.add(websites);
            popup.addSeparator();
            popup.add(myImagesItem);
            popup.add(myDocsItem);
            popup.add(myDownloadsItem);
            popup.addSeparator();
            popup.add(exitItem);
            
            MenuItem nkuwebmailItem = new MenuItem(nkuwebmailLabel);
            nkuwebmailItem.addActionListener(websiteMenuListener);
            websites.add(nkuwebmailItem);
            
            MenuItem blackboardItem = new MenuItem(blackboardLabel);
            blackboardItem.addActionListener(websiteMenuListener);
            websites.add(blackboardItem);
            
            websites.addSeparator();
            
            MenuItem xkcdItem = new MenuItem(xkcdLabel);
            xkcdItem.addActionListener(websiteMenuListener);
            websites.add(xkcdItem);
            
            MenuItem spikedMathItem = new MenuItem(spikedMathLabel);
            spikedMathItem.addActionListener(websiteMenuListener);
            websites.add(spikedMathItem);
            
            websites.addSeparator();
            
            MenuItem kickassItem = new MenuItem(kickassLabel);
            kickassItem.addActionListener(websiteMenuListener);
            websites.add(kickassItem);
            
            websites.addSeparator();
            
            MenuItem smilProjectItem = new MenuItem(smilProjectLabel);
            smilProjectItem.addActionListener(websiteMenuListener);
            websites.add(smilProjectItem);
            
            MenuItem smilCloudItem = new MenuItem(smilCloudLabel);
            smilCloudItem.addActionListener(websiteMenuListener);
            websites.add(smilCloudItem);
            
            MenuItem likeABossItem = new MenuItem(likeABossLabel);
            likeABossItem.addActionListener(websiteMenuListener);
            websites.add(likeABossItem);
            
            websites.addSeparator();
            
            MenuItem downloadsItem = new MenuItem(downloadsLabel);
            downloadsItem.addActionListener(websiteMenuListener);
            websites.add(downloadsItem);
            
            // The image is scaled to whatever icon size the platform tray uses.
            trayIcon.setImageAutoSize(true);
            
            trayIcon.addActionListener(actionListener);
            trayIcon.setToolTip("Home Grown System Tray Program");
            try {
                // If adding fails, only a message is printed, but trayIcon stays set and the timer
                // still uses it.
                tray.add(trayIcon);
            } catch (AWTException e) {
                System.err.println("TrayIcon could not be added.");
            }
        } 
    }
    
    /**
     * Checks for new files on the cloud server.
     * If the server changes it displays a message to the user.
     */
    private static void checkForNewFilesOnCloud() {       	
    	// The server is polled every 10000 ms, that is every 10 seconds. A Swing Timer fires on
    	// the event dispatch thread, so each network read runs there.
    	timer = new Timer(10000, new ActionListener() {
    		public void actionPerformed(ActionEvent e) {  
    			int numOfFiles = getNumberOfFilesOnCloud();
    			if (numOfFilesOnCloud < 0) {
    				numOfFilesOnCloud = numOfFiles;
    			}

    			// Equal counts produce no message. Each branch updates the baseline, so one change
    			// is reported once. For example, going from 3 to 5 reports 5 once, and the next
    			// tick sees 5 == 5 and stays silent.
    			if(numOfFiles > numOfFilesOnCloud) {
    	    		String message = "Someone just added a file to the cloud. There are now " 
    	    			+ numOfFiles + " on the cloud.";
    	    		
    	    		if (trayIcon != null) {
    	    			trayIcon.displayMessage("Status of Cloud", message, TrayIcon.MessageType.INFO);
    	    		}
    	    		System.out.println(message);
    	    		numOfFilesOnCloud = numOfFiles; 

    			} else if(numOfFiles < numOfFilesOnCloud) {
    				// On a decrease the baseline is set before the message is built. The message
    				// uses numOfFiles, so this order does not change the text.
    				numOfFilesOnCloud = numOfFiles;
    				
    	    		String message = "Someone just cleaned up our cloud. There are now " 
    	    			+ numOfFiles + " on the cloud. Feel free to upload more files.";   	    		
    	    		if (trayIcon != null) {
    	    			trayIcon.displayMessage("Status of Cloud", message, TrayIcon.MessageType.INFO);
    	    		}
    			}
    		} 
    	});
    	timer.start();
    }
    
    /**
     * Gets and returns the number of files stored on the appengine.
     * 
     * @return the number of files stored on the appengine
     */
    private static int getNumberOfFilesOnCloud() {
		try {
			// The reply is expected to be a bare decimal count on its first line.
			URL countFilesURL = new URL("http://filecloud.example/count");
			
			InputStream is = countFilesURL.openStream();
			// No charset is given, so the platform default charset decodes the reply.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			
			// Only the first line is read; anything after it is ignored.
			String s;
			try {
				s = br.readLine();
			} finally {
				br.close();
			}
			
			if(s != null) {
				// A first line that is not a plain integer, such as "12 files", throws
				// NumberFormatException. That exception is not caught here and goes to the caller.
				return Integer.parseInt(s);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// when no count could be read, the last count is returned, so no change is reported
		return numOfFilesOnCloud;
    }
}
