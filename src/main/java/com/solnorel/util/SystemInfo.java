package com.solnorel.util;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/** Facts about this computer: its name, address, id, system and drives. */
public class SystemInfo {

    /** Drive types, numbered as Windows numbers them. */
    private static final int DRIVE_UNKNOWN = 0;
    private static final int DRIVE_NO_ROOT_DIR = 1;
    private static final int DRIVE_REMOVABLE = 2;
    private static final int DRIVE_FIXED = 3;
    private static final int DRIVE_REMOTE = 4;
    private static final int DRIVE_CDROM = 5;
    private static final int DRIVE_RAMDISK = 6;

    /** Space states of {@link #getSpaceStatus(File)}. */
    private static final int SPACE_NO_DRIVE = 1;
    private static final int SPACE_FULL = 2;
    private static final int SPACE_USABLE = 3;

    private static final String[] MACHINE_ID_FILES = {"/etc/machine-id", "/var/lib/dbus/machine-id"};

    /** The network name of this computer. */
    public static String getComputerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            String name = System.getenv("COMPUTERNAME");
            return name != null ? name : System.getenv("HOSTNAME");
        }
    }

    /** The kind of computer, as the operating system names itself. */
    public static String getComputerType() {
        return getOsName();
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static String getOsVersion() {
        return System.getProperty("os.version");
    }

    public static String getOsArchitecture() {
        return System.getProperty("os.arch");
    }

    /** The address of this computer on the local network (IPv4, not the loopback). */
    public static String getLocalIP() throws IOException {
        Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            Enumeration addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = (InetAddress) addresses.nextElement();
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return InetAddress.getLocalHost().getHostAddress();
    }

    /** An id that stays the same for this installation of the system. */
    public static String getMachineId() {
        for (int i = 0; i < MACHINE_ID_FILES.length; i++) {
            File file = new File(MACHINE_ID_FILES[i]);
            try {
                if (file.isFile()) {
                    return new String(Files.readAllBytes(file.toPath()), "US-ASCII").trim();
                }
            } catch (IOException e) {
                // try the next place
            }
        }
        return getComputerName() + "/" + getOsName() + "/" + System.getProperty("user.name");
    }

    /**
     * The drives a user can pick: the file system roots, then the folders that the setting longcube.drives
     * (a path list) offers as drives; a folder under /media/ counts as a removable drive.
     */
    public static File[] listDrives() {
        List<File> drives = new ArrayList<File>(Arrays.asList(File.listRoots()));
        String offered = System.getProperty("longcube.drives", "");
        for (String path : offered.split(File.pathSeparator)) {
            if (path.length() > 0) {
                drives.add(new File(path));
            }
        }
        return drives.toArray(new File[0]);
    }

    /** The type of the drive that holds a root folder (DRIVE_FIXED, DRIVE_REMOVABLE, ...). */
    public static int getDriveType(File root) {
        if (!root.exists()) {
            return DRIVE_NO_ROOT_DIR;
        }
        String path = root.getAbsolutePath();
        if (path.startsWith("/media/") || path.startsWith("/run/media/") || path.startsWith("/Volumes/")) {
            return DRIVE_REMOVABLE;
        }
        try {
            FileStore store = Files.getFileStore(root.toPath());
            String type = store.type().toLowerCase();
            if (type.startsWith("nfs") || type.equals("cifs") || type.equals("smbfs") || type.startsWith("fuse.sshfs")) {
                return DRIVE_REMOTE;
            }
            if (type.equals("iso9660") || type.equals("udf") || type.equals("cdfs")) {
                return DRIVE_CDROM;
            }
            if (type.equals("tmpfs") || type.equals("ramfs")) {
                return DRIVE_RAMDISK;
            }
        } catch (IOException e) {
            return DRIVE_UNKNOWN;
        }
        return DRIVE_FIXED;
    }

    /** Whether a file could be written where it stands: SPACE_USABLE, SPACE_FULL or SPACE_NO_DRIVE. */
    public static int getSpaceStatus(File file) {
        File existing = file.getAbsoluteFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return SPACE_NO_DRIVE;
        }
        return existing.getUsableSpace() > 0 ? SPACE_USABLE : SPACE_FULL;
    }
}
