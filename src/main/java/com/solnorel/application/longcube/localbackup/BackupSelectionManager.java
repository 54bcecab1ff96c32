/*
 * Keeps the user's backup selection as a tree of BackupNode objects, each holding a none, partial
 * or full state, and stores it in backup_list.abl under the local backup info directory.
 * Construction reads an existing file on a separate thread and waits for it, replaying each stored
 * path into the tree through findOrCreateNode. setStatus changes a node, which pushes states down
 * to siblings and recomputes ancestors from their children, while getStatus answers through a
 * size-limited cache and otherwise walks the ancestors top-down. save writes only full and partial
 * nodes, descending only into partial ones, to a temporary file that then replaces the list file.
 */
package com.solnorel.application.longcube.localbackup;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.util.FileUtil;

public class BackupSelectionManager {
    /**
     * The file starts with these two bytes and one version byte; load rejects a file whose first
     * two bytes differ and skips the version byte without checking it.
     */
    public static final byte[] HEADER = { 'B', 'L' };
    public static final byte VERSION = 0;

    /**
     * Written before every entry so readEntry can detect a misaligned or damaged record.
     */
    public static final byte[] ENTRY_MARKER = { -86, -52, -16 };

    /**
     * Returned by getStatus until the list file has been read.
     */
    public static final int NOT_LOADED = -1;

    /**
     * These values equal the low two flag bits of a BackupNode, as decoded by getState.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_PARTIAL = 1;
    public static final int STATUS_FULL = 2;
    public static final int STATUS_UNKNOWN = 3;

    String backupDir = AppConfig.getLocalBackupDir() + File.separator + "info";
    String listFileName = "backup_list.abl";

    BackupNode rootNode = null;

    /**
     * Maps each normalized path, including the root's empty path, to its node; every BackupNode
     * constructor registers itself here, so creating a node for a path already present replaces
     * the map entry.
     */
    HashMap nodeMap = new HashMap();

    /**
     * When cacheOrder grows past this size, the next getStatus call trims it to maxCacheSize minus
     * trimBatchSize entries, 3000 with these values.
     */
    int maxCacheSize = 5000;

    int trimBatchSize = 2000;

    HashMap<String, Integer> statusCache = new HashMap<String, Integer>();
    /**
     * Insertion order of statusCache keys, oldest first, used by trimCache; a path can appear more
     * than once.
     */
    ArrayList<String> cacheOrder = new ArrayList<String>();

    /**
     * Set by load on the loader thread even when reading fails, which ends the constructor's wait.
     */
    boolean loaded = false;
    boolean dirty = false;
    /**
     * Once set, every later save returns without writing.
     */
    boolean cancelled = false;

    /**
     * Without a list file the manager counts as loaded at once; otherwise the file is read on a
     * minimum-priority LoadStoreThread while this constructor polls every 100 ms, so it returns
     * only after load has finished.
     */
    public BackupSelectionManager() {
        rootNode = new BackupNode();
        File f = new File(backupDir + File.separator + listFileName);

        boolean needLoad = false;
        if (!f.exists()) 
            loaded = true;
        else {
            needLoad = true;
            loaded = false;
        }

        File dir = new File(backupDir);
        // A failed mkdirs is only printed, and construction continues.
        if (!dir.exists() || !dir.isDirectory()) {
            if (!dir.mkdirs()) {
                System.out.println("Could not create directory: " + dir.getAbsolutePath() + ".");
            }
        }
        
        if (needLoad) {
            LoadStoreThread thread = new LoadStoreThread();
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            while (!loaded) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
        }

        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one record: the three-byte marker, a path in the format written by writeUTF, and one
     * flags byte, which is copied onto the node for that path, creating the node and its ancestors
     * if needed. Records with an empty path set no flags. Exceptions, including the marker error
     * thrown here, are printed and swallowed, so load keeps looping.
     */
    private synchronized void readEntry(RandomAccessFile f) throws BackupException {
        try {
            long pos;
            String parentPath;
            byte parentStatus;
            byte[] marker;

            marker = new byte[3];

            marker[0] = f.readByte();
            marker[1] = f.readByte();
            marker[2] = f.readByte();
            if ((marker[0] != ENTRY_MARKER[0]) || (marker[1] != ENTRY_MARKER[1]) || (marker[2] != ENTRY_MARKER[2])) {
                // On a bad marker the pointer moves to one byte after where the marker began, so
                // load's next call retries at the following byte and scans forward until a marker
                // matches; a bad marker read at offset 10 leaves the pointer at 11.
                pos = (f.getFilePointer() - 3);
                f.seek(pos + 1);
                throw new BackupException("Invalid start of entry: " + pos);
            }

            parentPath = f.readUTF();

            parentStatus = f.readByte();

            // The stored byte holds both the directory bit and the state bits, so setFlags
            // restores both.
            if ((parentPath != null) && (parentPath.length() > 0)) {
                findOrCreateNode(parentPath).setFlags(parentStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the record readEntry expects; a null path is written as an empty string, which
     * readEntry then skips.
     */
    private synchronized void writeEntry(RandomAccessFile f, BackupNode bn) {
        try {
            f.write(ENTRY_MARKER);
            String path = bn.getPath();
            byte status = bn.getFlags();
            if (path != null) {
                f.writeUTF(path);                    
            } else
                f.writeUTF("");

            f.writeByte(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void cancel() {
        cancelled = true;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Reads the header, skips the version byte, then reads records until the pointer reaches the
     * file length. Any failure is printed, and loaded is still set at the end so the constructor's
     * wait ends.
     */
    private synchronized void load() {
        byte[] buffer;
        byte[] header;
        File f;

        RandomAccessFile out = null;

        try {
            f = new File(backupDir + File.separator + listFileName);
            if (f.exists()) {
                out = new RandomAccessFile(f, "rw");
                out.seek(0);

                header = new byte[2];
                buffer = new byte[1];
                out.read(header, 0, 2);
                if ((header[0] != HEADER[0]) || (header[1] != HEADER[1])) {
                    throw new Exception("Invalid Backup Selection file!");
                }

                out.read(buffer, 0, 1);
                while (out.getFilePointer() < out.length()) {
                    readEntry(out);
                }
                out.close();
                out = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(out);
        }
        loaded = true;
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    /**
     * Does nothing unless the selection changed since the last save and cancel has not been
     * called. dirty is cleared only when writing and replacing complete without an exception.
     */
    public synchronized void save() {
        if (!dirty) 
            return;
        if (cancelled) 
            return;
        
        File f;

        RandomAccessFile out = null;

        // A random three-character name is retried until no such file exists, so an existing
        // temporary file is not overwritten.
        File tmpFile = new File(backupDir + File.separator + "BackupList" + FileUtil.randomString(3) + ".tmp");
        while (tmpFile.exists()) {
            tmpFile = new File(backupDir + File.separator + "BackupList" + FileUtil.randomString(3) + ".tmp");
        }
        try {
            f = new File(backupDir + File.separator + listFileName);
            out = new RandomAccessFile(tmpFile, "rw");
            out.seek(0);
            out.write(HEADER);
            out.write(VERSION);

            int s;

            //these are the top level files and folders
            Object[] objects;
            ArrayList<BackupNode> tocheck = new ArrayList<BackupNode>();

            // Top-level children come first; full and partial ones are written, and partial ones
            // are also queued so their children are visited. Full folders are not descended, since
            // their children follow from the folder's own state, and unselected nodes are not
            // stored at all.
            objects = rootNode.getChildren();
            if (objects != null) {
                for (int i = 0; i < objects.length; i++) {
                    s = ((BackupNode) objects[i]).getState();
                    
                    if (s == STATUS_FULL) {
                        writeEntry(out, (BackupNode) objects[i]);
                    } else if (s == STATUS_PARTIAL) {
                        writeEntry(out, (BackupNode) objects[i]);
                        tocheck.add((BackupNode) objects[i]);
                    } 

                }
            }

            BackupNode bn;

            //this walks down into all partially selected folders
            while(tocheck.size() > 0)  {
                // The queue is processed first-in first-out, so records are written level by
                // level. Example: /a partial with children /a/b full and /a/c none writes /a, then
                // /a/b, and skips /a/c.
                bn = tocheck.get(0);
                tocheck.remove(0);
                s = bn.getState();
                if (s == STATUS_PARTIAL) {
                    objects = bn.getChildren();
                    if (objects != null) {
                        for (int i = 0; i < objects.length; i++) {
                            s = ((BackupNode) objects[i]).getState();
                            if (s == STATUS_FULL) {
                                writeEntry(out, (BackupNode) objects[i]);
                            } else if (s == STATUS_PARTIAL) {
                                writeEntry(out, (BackupNode) objects[i]);
                                tocheck.add((BackupNode) objects[i]);
                            }
                        }
                    }
                    
                } else if (s == STATUS_FULL) 
                    writeEntry(out, bn);
            }            
            
            
            out.close();
            out = null;
            
            // The old file is deleted before the rename; if the delete fails, the error is printed
            // and the rename is still attempted.
            if (f.exists())
                if (!f.delete()) {
                    System.err.println("Error occured while saving backup selection: failed to remove old backup selection file.");
                }
            tmpFile.renameTo(f);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            FileUtil.closeQuietly(out);
        }
        dirty = false;
    }

    /**
     * Paths of 4096 characters or more and unchanged statuses are ignored. After the node tree is
     * updated, the new status is cached and each cached key for which FileUtil.isSubPath(path,
     * key) holds is dropped, so those paths are recomputed from the tree on their next lookup.
     * Marks the selection dirty for save.
     */
    public synchronized void setStatus(String path, int status) {
        path = FileUtil.normalizePath(path);
        if (path.length() >= 4096) 
            return;
        if (getStatus(path) == status) 
            return;
        findOrCreateNode(path).applyState(status);
        statusCache.put(path, new Integer(status));
        cacheOrder.add(path);
        ArrayList list = new ArrayList();
        Iterator itr = statusCache.keySet().iterator();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            if (FileUtil.isSubPath(path, key)) 
                list.add(key);
        }
        
        Object[] nvals = list.toArray();
        for (int i=0; i<nvals.length; i++) {
            statusCache.remove((String)nvals[i]);
            cacheOrder.remove((String)nvals[i]);
        }
        dirty = true;
    }

    /**
     * Resolves a state in three tiers: a direct cache hit; a cached parent whose full or none
     * state decides for the child; otherwise a walk over all ancestors from the top. Lookups go
     * through findOrCreateNode, so querying a path adds its node to the tree.
     */
    public synchronized int getStatus(String path) {
        if (cacheOrder.size() > maxCacheSize) trimCache();
        
        if (!loaded) 
            return NOT_LOADED;

        path = FileUtil.normalizePath(path);
        
        // Over-long paths are reported as unselected without touching the tree or cache.
        if (path.length() >= 4096) 
            return STATUS_NONE;
        
        if (statusCache.containsKey(path)) 
            return ((Integer) statusCache.get(path)).intValue();

        String parPath = FileUtil.getParentPath(path);
        if ((parPath != null) && (statusCache.containsKey(parPath))) {

            int pstat = ((Integer) statusCache.get(parPath)).intValue();
            
            // A full or unselected parent fixes the child's state; only a partial or unknown
            // parent lets the child's own node decide, and that answer is cached.
            if (pstat == STATUS_FULL) 
                return STATUS_FULL;
            if (pstat == STATUS_NONE) 
                return STATUS_NONE;
            BackupNode bn = findOrCreateNode(path);
            if (bn == null) 
                return STATUS_NONE;
            pstat = bn.getState();


            statusCache.put(path, new Integer(pstat));
            cacheOrder.add(path);
            

            return pstat;
        }
        
        ArrayList<String> list = new ArrayList<String>();
        //first we collect the parents
        list.add(path);
        
        // Ancestors are prepended until getParentPath yields null or an empty string, so the list
        // runs from the topmost ancestor down to the path itself.
        while ((parPath != null) && (parPath.length() > 0)) {
            list.add(0, parPath);
            parPath = FileUtil.getParentPath(parPath);
        }
        
        BackupNode bn;
        int stat = STATUS_NONE; //default

        // The first full or none state on the way down decides; partial and unknown levels defer
        // to the next one, and uncached states are cached along the way. Example: /a partial and
        // /a/b full returns full at /a/b without looking at /a/b/c; /a, /a/b partial and /a/b/c
        // none returns none.
        for (int i=0; i<list.size(); i++) {
            
            String p = (String)list.get(i);
            if (statusCache.containsKey(p)) {
                stat = ((Integer) statusCache.get(p)).intValue();
            } else {
                bn = findOrCreateNode(p);
                if (bn == null) 
                    stat = STATUS_NONE;
                else {
                    stat = bn.getState();
                    statusCache.put(p, new Integer(stat));
                    cacheOrder.add(p);
                }
            }
            if (stat == STATUS_FULL)
                return STATUS_FULL;
            
            if (stat == STATUS_NONE)
                return STATUS_NONE;
            
            if (i == (list.size()-1)) 
                return stat;
        }
        
        return STATUS_NONE;
    }

    /**
     * Drops the oldest cacheOrder entries and their statusCache values until maxCacheSize minus
     * trimBatchSize remain; with 5001 entries and these defaults, 2001 are removed, leaving 3000.
     */
    private void trimCache() {
        String key;
        while (cacheOrder.size() > (maxCacheSize - trimBatchSize)) {
            key = cacheOrder.get(0);
            statusCache.remove(key);
            cacheOrder.remove(0);
        }

    }

    /**
     * Returns the node for a path, creating any missing ancestors under the root. New intermediate
     * nodes get the directory bit and the final node does not, with no disk access; nodes already
     * in nodeMap are reused, and each new node is attached to the previous one in the chain.
     */
    private BackupNode findOrCreateNode(String path) {
        BackupNode bn = null, cbn;
        path = FileUtil.normalizePath(path);
        if (!nodeMap.containsKey(path)) {
            ArrayList<String> list = new ArrayList<String>();
            String parPath = FileUtil.getParentPath(path);
            list.add(path);
            while ((parPath != null) && (parPath.length() > 0)) {
                list.add(0, parPath);
                parPath = FileUtil.getParentPath(parPath);
            }

            cbn = rootNode;
            for (int i = 0; i < list.size(); i++) {
                BackupNode newBn;
                path = (String) list.get(i);
                if (nodeMap.containsKey(path)) {
                    
                    newBn = (BackupNode) nodeMap.get(path);
                    bn = newBn;
                } else {
                    if (i < (list.size() - 1)) 
                        newBn = new BackupNode((String) list.get(i), true);
                    else
                        newBn = new BackupNode((String) list.get(i), false);  
                    cbn.addChild(newBn);  
                    bn = newBn; 
                }

                cbn = bn;
                if (i == (list.size() - 1)) 
                    return cbn;
            }
        } else 
            return (BackupNode) nodeMap.get(path);
        return bn;
    }

    private void init() throws Exception {
    }

    /**
     * Runs load off the constructing thread while the constructor polls the loaded flag.
     */
    class LoadStoreThread extends Thread {
        LoadStoreThread() {
            setName("LoadStoreThread");
        }

        @Override
        public void run() {
            load();
        }
    }

    /**
     * A selection tree node whose flags byte carries the directory bit and the state bits; its
     * selected and partial child counts are recomputed by refreshFromChildren and refreshOnce.
     */
    class BackupNode {
        public static final long ROOT_ID = 0;

        /**
         * Starts as true and is checked against the disk only once, on the first exists2 call of a
         * non-virtual node.
         */
        boolean exists = true;
        boolean existsChecked = false;
        boolean childrenLoaded = false;
        boolean visited = false;
        /**
         * Only the root is virtual; the state methods return at once for it, which ends their
         * upward recursion.
         */
        boolean virtual = false;
        
        String path = "";
        // bit 0x80 marks a directory, the low two bits hold the selection state
        byte flags = (byte)(0);

        HashMap<String, BackupNode> children = null;

        BackupNode parent = null;

        int childCount = 0, selectedCount = 0, partialCount = 0;

        /**
         * The root: virtual, marked as a directory and registered in nodeMap under the empty path.
         */
        public BackupNode() {
            flags |= 0x80;
            virtual = true;
            nodeMap.put(path, this);

        }

        /**
         * This and the String constructor read the disk to set the directory bit, so a path that
         * does not exist becomes a non-directory.
         */
        public BackupNode(File f) {
            path = FileUtil.normalizePath(f.getAbsolutePath());
            if (f.isDirectory() && !f.isFile()) 
                flags |= 0x80;
            else
                flags &= 0x7f;
                
            nodeMap.put(path, this);
        }

        public BackupNode(String path) {
            this.path = FileUtil.normalizePath(path);
            File f = new File(this.path);
            if (f.isDirectory() && !f.isFile()) 
                flags |= 0x80;
            else
                flags &= 0x7f;
            nodeMap.put(this.path, this);
        }

        /**
         * Takes the directory bit from the caller instead of the disk, as findOrCreateNode does
         * for the paths it builds.
         */
        public BackupNode(String path, boolean isParent) {
            this.path = FileUtil.normalizePath(path);
            if (isParent) 
                flags |= 0x80;
            else 
                flags &= 0x7f;
            nodeMap.put(this.path, this);
        }

        /**
         * Caches the disk existence check after the first call; virtual nodes keep reporting the
         * initial true.
         */
        public boolean exists2() {
            if (!virtual) {
                if (!existsChecked) {
                    if (new File(path).exists()) {
                        exists = true;
                    } else {
                        exists = false;
                    }
                    existsChecked = true;
                }
            }

            return exists;
        }

        /**
         * Drops children whose paths are no longer listed in the directory and sets childCount to
         * the number of entries on disk, not the number of child nodes. Nothing changes when
         * listFiles returns null, as for a plain file or an unreadable directory.
         */
        private void syncWithDisk() {
            if (virtual) return;
            File pa = new File(path);
            if (pa != null) {
                    File[] fa = pa.listFiles();
                    if (fa != null) {
                        if (children != null) {
                            HashMap fileMap = new HashMap();
                            String childPath;
                            for (int i = 0; i < fa.length; i++) {
                                childPath = FileUtil.normalizePath(fa[i].getAbsolutePath());
                                fileMap.put(childPath, childPath);
                            }
                            
                            Iterator itr = children.entrySet().iterator();
                            while (itr.hasNext()) {
                                Map.Entry entry = (Map.Entry) itr.next();
                                String s = (String) entry.getKey();
                                if (!fileMap.containsKey(s)) 
                                    itr.remove();                            
                            }
                        }
                        childCount = fa.length;
                    }
            }
        }
        
        
        public boolean isVirtual() {
            return virtual;
        }
        
        public boolean isParent() {
            return (flags & 0x80) == 0x80;
        }

        /**
         * Adding a child marks this node as a directory; a child whose path is already present is
         * ignored, so the first node for a path is kept.
         */
        public void addChild(BackupNode c) {
            flags |= 0x80;
            if (children == null) 
                children = new HashMap<String, BackupNode>();
            if (!children.containsKey(c.getPath())) {
                children.put(c.getPath(), c);
                c.setParent(this);
            }
        }

        public void removeChild(BackupNode c) {
            if (children == null) 
                children = new HashMap<String, BackupNode>();
            if (children.containsKey(c.getPath())) 
                children.remove(c.getPath());
        }

        public BackupNode getParent() {
            return parent;
        }

        public void setParent(BackupNode bn) {
            parent = bn;
        }

        public String getPath() {
            return path;
        }
        public byte getFlags() {
            return flags;
        }

        public void setFlags(byte val) {
            flags = val;
        }

        /**
         * Returns null rather than an empty array when there are no children, which save checks
         * for.
         */
        public Object[] getChildren() {
            if (children == null || children.size() == 0) 
                return null;
            return children.values().toArray();
        }

        public int getState() {
            switch (flags & 0x03) {
                case 0: return STATUS_NONE;
                case 1: return STATUS_PARTIAL;
                case 2: return STATUS_FULL;
                case 3: return STATUS_UNKNOWN;
                default: return STATUS_UNKNOWN;
            }
        }

        /**
         * Changes only the two state bits and keeps the directory bit; STATUS_UNKNOWN and other
         * values leave flags unchanged.
         */
        private void setStateBits(int status) {
            switch (status) {
                case STATUS_NONE: 
                    flags &= ~0x03; 
                    break; 
                case STATUS_PARTIAL: 
                    flags &= ~0x03; 
                    flags |= 0x01; 
                    break; 
                case STATUS_FULL: 
                    flags &= ~0x03; 
                    flags |= 0x02; 
                    break;
            }    
        }

        /**
         * The parent's own full or none state is first pushed onto all its children so siblings
         * hold explicit bits, then this node's bits change, then the parent is recomputed from its
         * children. Example: /a full with /a/b and /a/c on disk; clearing /a/b marks both children
         * full, sets /a/b to none, and /a becomes partial because one of two entries is selected.
         */
        public void applyState(int status) {
            visited = true;
            if (this.path == null || virtual) return;
            
            // The comparison uses the manager's resolved view, so a path that already resolves to
            // the requested state, for instance under a full ancestor, is left unchanged.
            if (BackupSelectionManager.this.getStatus(path) == status) 
                return;
            
            if (!virtual && !parent.isVirtual()) parent.propagateToParent();            
            setStateBits(status);

            if (!virtual && !parent.isVirtual()) parent.refreshFromChildren();

        }

        //pushes a full or empty selection down to the direct children, then continues with the parent
        private void propagateToParent() {
            if (this.path == null || virtual) return;

            // For a full node the disk listing is loaded first so every entry on disk gets a full
            // child; for an unselected node only children already in the tree are cleared. A
            // partial or unknown node changes nothing and ends the upward walk.
            int stat = getStatus(path);
            
            if (stat == STATUS_FULL) {
                if (isParent()) loadChildren();
                for (BackupNode bn : children.values())  {
                    bn.setStateBits(STATUS_FULL);
                }    
                parent.propagateToParent();
            } else if (stat == STATUS_NONE) {
                for (BackupNode bn : children.values()) 
                    bn.setStateBits(STATUS_NONE);  
                parent.propagateToParent();                          
            } 
        }

        //creates nodes for directory entries that are not yet in the tree
        private void loadChildren() {
            // Runs at most once per node; only entries not already present become new nodes, with
            // their directory bit read from disk.
            File f = null;
            
            if (this.path != null)
                f = new File(path);
            
            if (!childrenLoaded) {
                if (f.isDirectory() && !f.isFile()) {
                    File[] fa = f.listFiles();
                    String childPath;
                    for (int i = 0; i < fa.length; i++) {
                        childPath = FileUtil.normalizePath(fa[i].getAbsolutePath());
                        if (!children.containsKey(childPath)) {
                            
                            BackupNode bn = new BackupNode(fa[i]);
                            children.put(bn.getPath(), bn);
                            bn.setParent(this);
                            
                        }
                    }
                }
                childrenLoaded = true; 
            }       
            
        }

        /**
         * Recomputes this node's state from its children that still exist: any partial child makes
         * it partial, full children matching the entry count on disk make it full, none selected
         * makes it none, and anything else is partial. Example: three entries on disk and two full
         * child nodes gives 2 of 3, so partial. On a change the new state is cached and, as in
         * applyState, the parent's selection is pushed down before this node's bits are set and
         * the parent is recomputed in turn.
         */
        private void refreshFromChildren() {
            if (this.path == null || virtual || children == null || children.size() == 0) return;
            int stat = getStatus(path);
            
            int nState = 0;
            
            this.selectedCount = 0;
            this.partialCount = 0;
            
            syncWithDisk();
            
            for (BackupNode bn : children.values()) {
                if (bn.exists2()) {
                    if (bn.getState() == STATUS_FULL) 
                        selectedCount++;
                    else if (bn.getState() == STATUS_PARTIAL) 
                        partialCount++;
                }
            }
            if (partialCount > 0) {
                nState = STATUS_PARTIAL;
            } else if (selectedCount == childCount) {
                nState = STATUS_FULL;    
            } else if (selectedCount == 0) {
                nState = STATUS_NONE;    
            } else 
                nState = STATUS_PARTIAL;    
            
            if (stat != nState) {
                statusCache.put(path, new Integer(nState));
                cacheOrder.add(path);
                if (!virtual) {
                    parent.propagateToParent();
                    setStateBits(nState);
                    parent.refreshFromChildren();   
                }    
            }
            
        }

        /**
         * Same recomputation as refreshFromChildren, but compared against the node's own bits
         * instead of getStatus, without writing the cache, and guarded by visited so it runs at
         * most once per node; nodes changed through applyState are already marked visited.
         */
        private void refreshOnce() {
            if (visited) return; 
            visited = true;
            if (virtual || children == null || children.size() == 0) return;
            int stat = getState();
            int nState = 0;
            
            this.selectedCount = 0;
            this.partialCount = 0;
            
            syncWithDisk();
            
            for (BackupNode bn : children.values())  {
                if (bn.exists2()) {
                    if (bn.getState() == STATUS_FULL) 
                        selectedCount++;
                    else if (bn.getState() == STATUS_PARTIAL) 
                        partialCount++;
                }
            }
            
            if (partialCount > 0) {
                nState = STATUS_PARTIAL;
            } else if (selectedCount == childCount) {
                nState = STATUS_FULL;    
            } else if (selectedCount == 0) {
                nState = STATUS_NONE;    
            } else 
                nState = STATUS_PARTIAL;    
            
            if (stat != nState) {
                if (!virtual) {
                    parent.propagateToParent();
                    setStateBits(nState);
                    parent.refreshFromChildren();   
                }    
            }
        }

    }

}
