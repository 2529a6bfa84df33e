/*
 * Watches XML files under the application's Java source paths and tells registered observers when
 * the application starts. Each detectChange call rescans every path into a map of file path to
 * modification time, compares it with the snapshot from the previous scan, and throws a
 * RuntimeException if they differ. A single instance is kept in a static field so other code can
 * reach it through getInstance and register observers.
 */
package obvanix.plugins;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

import play.Play;
import play.PlayPlugin;
import play.vfs.VirtualFile;

public class MyBatisPlugin extends PlayPlugin {

    private static Logger log = Logger.getLogger(MyBatisPlugin.class);
    private Map<String, Long> lastFileMap;

    /**
     * Observable.setChanged is protected; this subclass makes it public so onApplicationStart can
     * set the changed flag, without which notifyObservers would skip every observer.
     */
    private static class MyObservable extends Observable
    {
        @Override
        public void setChanged()
        {
            super.setChanged();
        }
    }

    private MyObservable observable = new MyObservable();

    private static MyBatisPlugin instance;

    public MyBatisPlugin()
    {
        // A second construction throws, so getInstance keeps returning the first instance.
        if (MyBatisPlugin.instance != null)
            throw new IllegalStateException("This plugin has already been initialized");
        MyBatisPlugin.instance = this;
        log.info("mybatis plugin loaded");
    }

    @Override
    public void detectChange() {
        log.debug("Detecting changes ...");
        // On a change this throws, so super.detectChange is not reached on that pass.
        if (filesChanged()) throw new RuntimeException("Change detected");
        log.debug("No change detected ...");
        super.detectChange();
    }

    @Override
    public void onApplicationStart()
    {
          log.debug("File or class change detected");
          observable.setChanged();
          observable.notifyObservers();
          super.onApplicationStart();
    }

    /**
     * Recurses depth-first into subdirectories and keeps only non-directory entries whose names
     * end in "xml", keyed by real file path.
     */
    private void buildDirTree(VirtualFile currentDirectory, Map<String, Long> fileMap) {
        List<VirtualFile> fileList = currentDirectory.list();
        for (VirtualFile file : fileList) {
            if (!file.isDirectory() && file.getName().endsWith("xml"))
                fileMap.put(file.getRealFile().getPath(),file.lastModified());
            else if (file.isDirectory()) buildDirTree(file,fileMap);
        }
    }

    private Map<String,Long> getFileMap() {
        Map<String,Long> fileMap = new HashMap<String, Long>();
        List<VirtualFile> pathList = Play.javaPath;
        for (VirtualFile virtualFile : pathList) {
            buildDirTree(virtualFile,fileMap);
        }
        return fileMap;
    }

    protected boolean filesChanged()
    {
        // The first call only records a baseline, so it never reports a change.
        if (lastFileMap == null) {
           lastFileMap = getFileMap();
           return false;
        }
        Map<String,Long> currentFileMap = getFileMap();
        // Map equality catches added, removed or re-timestamped files; a timestamp moving from 100
        // to 200 makes the maps unequal.
        boolean result = !lastFileMap.equals(currentFileMap);
        lastFileMap = getFileMap();
        return result;
    }

    public static MyBatisPlugin getInstance()
    {
        return instance;
    }

    public void addObserver(Observer observer) {
        observable.addObserver(observer);
    }
}
