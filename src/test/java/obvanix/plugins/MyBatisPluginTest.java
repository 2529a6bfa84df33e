/*
 * Boots Play once, in-process, against a temporary app folder holding a config, empty routes and
 * one mapper XML, then checks the plugin through it. A counting observer on the plugin singleton
 * turns each notification into a number. Tests check registration, that each Play.start notifies,
 * and that Play.detectChanges notifies only for XML files added, touched or removed under app.
 * Tests share the folder and counter, so each reads the counter relative to its own starting
 * value.
 */
package obvanix.plugins;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import play.Play;

/**
 * Runs the plugin inside real Play, in-process: Play loads it through play.plugins from a
 * throwaway application folder. The plugin is one instance per JVM, so Play.init runs once.
 */
public class MyBatisPluginTest {

    private static File app;
    /**
     * Notifications heard across all tests, never reset, so tests compare against a saved value.
     */
    private static int starts;
    private static int startsAfterFirst;

    @BeforeClass
    public static void startPlay() throws IOException {
        app = Files.createTempDirectory("app").toFile();
        write("conf/application.conf", "application.mode=dev\n");
        write("conf/routes", "");
        write("app/UserMapper.xml", "<mapper/>");
        Play.init(app, "");
        // The observer is added before the first start so that start is counted; startsAfterFirst
        // freezes that count before any test runs.
        MyBatisPlugin.getInstance().addObserver((observable, arg) -> starts++);
        Play.start();
        startsAfterFirst = starts;
    }

    @Test
    public void playLoadsTheOnlyInstance() {
        assertTrue(Play.pluginCollection.getEnabledPlugins().contains(MyBatisPlugin.getInstance()));
        assertThrows(IllegalStateException.class, MyBatisPlugin::new);
    }

    @Test
    public void observerHearsEveryStart() {
        assertEquals(1, startsAfterFirst);
        int before = starts;
        Play.start();
        assertEquals(before + 1, starts);
    }

    @Test
    public void xmlChangesUnderJavaPathRestart() throws IOException {
        assertFalse("first check only records a baseline", restarts());
        File mapper = new File(app, "app/UserMapper.xml");
        // Moves the time 10 seconds ahead, so the change still shows where file times are kept in
        // whole seconds.
        assertTrue(mapper.setLastModified(mapper.lastModified() + 10000));
        assertTrue("touched", restarts());
        assertFalse("unchanged", restarts());
        write("app/sub/OrderMapper.xml", "<mapper/>");
        assertTrue("added in a subfolder", restarts());
        write("app/notes.txt", "");
        assertFalse("not an xml file", restarts());
        assertTrue(mapper.delete());
        assertTrue("removed", restarts());
    }

    private static boolean restarts() {
        int before = starts;
        Play.detectChanges();
        return starts > before;
    }

    private static void write(String path, String text) throws IOException {
        File file = new File(app, path);
        // Creates missing folders such as app/sub; its result is ignored because the folder may
        // already exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }
}
