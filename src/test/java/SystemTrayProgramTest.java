/*
 * Exercises the tray program end to end from JUnit: it is started once through main, then each
 * test inspects the static trayIcon, fires menu items by calling their action listeners on the
 * event thread, and waits for visible effects, either the last line of the file named by
 * BROWSE_LOG or balloon text in a showing window. One test reaches private members
 * numOfFilesOnCloud, timer and getNumberOfFilesOnCloud by reflection. Tests that change
 * System.out, the security manager, user.home or http.proxyPort put them back in finally blocks,
 * because all tests share the one running program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program once, through its main method, inside stubs/desktop.sh: a real X tray, the
 * stand-in browser that logs to $BROWSE_LOG and the stand-in file cloud counting target/cloud.
 */
public class SystemTrayProgramTest {

    /**
     * Relative to the working directory; tests count its regular files with
     * listFiles(File::isFile) to predict the numbers the balloons report.
     */
    private static final Path cloud = Paths.get("target", "cloud");

    /**
     * Runs once before any test, so every test sees the same tray icon and the same running timer.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        SystemTrayProgram.main(new String[0]);
        // main's runnable (tray, first count, timer) is queued before this one.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void trayIconShowsTooltipAndMenu() {
        TrayIcon icon = SystemTrayProgram.trayIcon;
        // Membership in the system tray shows that main really added the icon, not just built it.
        assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(icon));
        assertEquals("Home Grown System Tray Program", icon.getToolTip());
        List<String> labels = new ArrayList<>();
        PopupMenu popup = icon.getPopupMenu();
        for (int i = 0; i < popup.getItemCount(); i++) {
            labels.add(popup.getItem(i).getLabel());
        }
        // Each "-" is the item that addSeparator inserts.
        assertEquals(Arrays.asList("websites", "-", "My Picutes", "My Documents", "My Downloads", "-", "Exit"),
                labels);
        // The first entry is a submenu, which is why item() searches nested menus.
        assertTrue(popup.getItem(0) instanceof Menu);
    }

    @Test
    public void exitPrintsAndEndsWithStatusZero() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Allows every permission but turns System.exit into a SecurityException carrying the
        // status, so the test JVM survives; the exception comes back from invokeAndWait wrapped in
        // InvocationTargetException.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            fire(item(SystemTrayProgram.trayIcon.getPopupMenu(), "Exit"));
            // Reached only if the listener returned without calling exit.
            throw new AssertionError("Exit did not end the program");
        } catch (InvocationTargetException e) {
            assertEquals("exit 0", e.getCause().getMessage());
        } finally {
            System.setSecurityManager(null);
            System.setOut(out);
        }
        // trim drops the line ending added by println.
        assertEquals("Exiting...", printed.toString().trim());
    }

    @Test
    public void menuItemsOpenWebSitesAndFolders() throws Exception {
        fire(item(SystemTrayProgram.trayIcon.getPopupMenu(), "NKU Webmail"));
        awaitBrowsed("https://webmail.nku.edu");
        String home = System.getProperty("user.home");
        // Made absolute because the browsed entry is compared with documents.toString(); the space
        // in the folder name makes the check cover such paths.
        Path documents = Files.createDirectories(Paths.get("target", "my home", "Documents").toAbsolutePath());
        System.setProperty("user.home", documents.getParent().toString());
        try {
            fire(item(SystemTrayProgram.trayIcon.getPopupMenu(), "My Documents"));
        } finally {
            // Safe to restore at once: fire waits until the listener has finished on the event
            // thread.
            System.setProperty("user.home", home);
        }
        awaitBrowsed(documents.toString());
    }

    @Test
    public void cloudWatchShowsBalloonOnIncreaseAndDecrease() throws Exception {
        // Taken before the change: with 3 files, the first balloon must say 4 and, after the
        // delete, the second must say 3 again.
        int count = cloud.toFile().listFiles(File::isFile).length;
        Path added = Files.createTempFile(cloud, "added", ".txt");
        awaitBalloon("Someone just added a file to the cloud. There are now " + (count + 1) + " on the cloud.");
        Files.delete(added);
        awaitBalloon("Someone just cleaned up our cloud. There are now " + count
                + " on the cloud. Feel free to upload more files.");
    }

    @Test
    public void unreadableCountKeepsWatching() throws Exception {
        Method read = SystemTrayProgram.class.getDeclaredMethod("getNumberOfFilesOnCloud");
        read.setAccessible(true);
        Field baseline = SystemTrayProgram.class.getDeclaredField("numOfFilesOnCloud");
        baseline.setAccessible(true);
        Field timer = SystemTrayProgram.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // On the event thread, so that no tick of the running program meets the closed port.
        SwingUtilities.invokeAndWait(() -> {
            String port = System.getProperty("http.proxyPort");
            try {
                // As after a first count that could not be read.
                baseline.setInt(null, -1);
                // Port 1 makes the request fail, so the read must report -1.
                System.setProperty("http.proxyPort", "1");
                assertEquals(-1, read.invoke(null));
                System.setProperty("http.proxyPort", port);
                // Runs the timer's listeners directly with a null event; the tick should replace
                // the -1 baseline with the count read through the restored port.
                for (ActionListener tick : ((Timer) timer.get(null)).getActionListeners()) {
                    tick.actionPerformed(null);
                }
                assertEquals(cloud.toFile().listFiles(File::isFile).length, baseline.getInt(null));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            } finally {
                System.setProperty("http.proxyPort", port);
            }
        });
    }

    /**
     * Depth-first search by exact label, entering submenus; gives the first match, or null, which
     * fire rejects.
     */
    private static MenuItem item(Menu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(item.getLabel())) {
                return item;
            }
            MenuItem inner = item instanceof Menu ? item((Menu) item, label) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * Blocks until every listener has run on the event thread; an exception from a listener
     * arrives wrapped in InvocationTargetException. The event's action command is the item label.
     */
    private static void fire(MenuItem item) throws Exception {
        assertNotNull(item);
        SwingUtilities.invokeAndWait(() -> {
            for (ActionListener listener : item.getActionListeners()) {
                listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
            }
        });
    }

    /**
     * Polls up to 100 times every 100 ms, about 10 s; only the newest log line counts, so entries
     * from earlier tests cannot satisfy it.
     */
    private static void awaitBrowsed(String uri) throws Exception {
        Path log = Paths.get(System.getenv("BROWSE_LOG"));
        for (int i = 0; i < 100; i++) {
            List<String> lines = Files.exists(log) ? Files.readAllLines(log) : List.of();
            if (!lines.isEmpty() && lines.get(lines.size() - 1).equals(uri)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(uri + " not browsed");
    }

    /**
     * Polls up to 250 times every 100 ms, about 25 s, to leave time for the program's timer to
     * notice the change.
     */
    private static void awaitBalloon(String message) throws Exception {
        // The balloon spreads its text over one Label a line, each ending in the space it broke at.
        for (int i = 0; i < 250; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    // Joining "added a " and "file" with a space gives "added a  file"; collapsing
                    // runs of spaces turns it into "added a file".
                    String text = String.join(" ", labels(window, new ArrayList<>())).replaceAll(" +", " ");
                    if (text.contains(message)) {
                        return;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(message + " not shown");
    }

    /**
     * Walks nested containers depth-first, appending Label texts to the given list in component
     * order.
     */
    private static List<String> labels(Container container, List<String> texts) {
        for (Component component : container.getComponents()) {
            if (component instanceof Label) {
                texts.add(((Label) component).getText());
            } else if (component instanceof Container) {
                labels((Container) component, texts);
            }
        }
        return texts;
    }
}
