/*
 * Installs firmware packets and answers questions about the installed ones, each kept in a folder
 * named after its program id, like "0x01", under Firmwares in the app's files folder.
 * updateFirmwaresForRobot unzips an archive into a staging folder under tmp, checks the manifest's
 * revision, stores the archive's md5 beside the files and then renames the staging folder to the
 * installed one's name. The getters read that folder's firmware.xml on every call and give 0, null
 * or "" when it is missing. getInstance must run first, since it sets the root.
 */
package it.valsavik.ambrogiocore.library.robot.commons;

import android.content.Context;
import android.util.Log;

import it.valsavik.ambrogiocore.library.utility.FileUtility;
import it.valsavik.ambrogiocore.library.utility.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firmware installati, una cartella per program id ("0x01", "0xCD") sotto la root.
 * Un pacchetto e' uno zip con i file firmware e il manifesto firmware.xml:
 * {@code <firmware revision="32100" config="18" main="am2000.a37"/>}; config e' facoltativo.
 * Accanto ai file resta l'md5 dell'archivio installato, confrontato con l'indice dei pacchetti.
 */
public class FirmwareManager {

    private static final String TAG = "FM";
    private static final String FIRMWARE_FOLDER = "Firmwares";
    private static final String TEMP_FOLDER = "tmp";
    private static final String MANIFEST = "firmware.xml";
    private static final String MD5_FILE = "packet.md5";

    private static FirmwareManager instance = null;

    private File root;

    /**
     * Only the first call's context sets the root; later calls ignore their context.
     */
    public static FirmwareManager getInstance(Context context) {
        if (instance == null) {
            instance = new FirmwareManager();
            instance.root = new File(context.getFilesDir(), FIRMWARE_FOLDER);
            instance.root.mkdirs();
        }
        return instance;
    }

    public String getRoot() {
        return root.getPath();
    }

    public File getTemporaryFolder() {
        File folder = new File(root, TEMP_FOLDER);
        folder.mkdirs();
        return folder;
    }

    /**
     * Installs the packet archive for programId ("0x01") when its revision is above minRevision,
     * replacing the installed one. The archive is deleted in any case.
     */
    public void updateFirmwaresForRobot(String programId, String archivePath, int minRevision) {
        File archive = new File(archivePath);
        File staging = new File(getTemporaryFolder(), programId + ".new");
        try {
            // Clears what an earlier interrupted run left in the staging folder, so the new
            // archive's files are not mixed with old ones.
            deleteRecursive(staging);
            unzip(archive, staging);
            // getLocalDocument returns null for a missing or unparsable firmware.xml, so such an
            // archive is skipped, and the finally block still deletes it.
            Document manifest = XmlParser.getLocalDocument(new File(staging, MANIFEST).getPath());
            if (manifest == null) {
                Log.d(TAG, "No manifest in " + archivePath);
                return;
            }
            int revision = intAttribute(manifest, "revision");
            // An equal revision is not installed: revision 32100 with minRevision 32100 returns
            // here.
            if (revision <= minRevision) {
                Log.d(TAG, programId + " r" + revision + " not above r" + minRevision);
                return;
            }
            // The md5 is written inside the staging folder so it moves with the files, where
            // getFirmwareMD5 reads it back.
            writeString(new File(staging, MD5_FILE), MD5.getMD5(archive));

            // The id is parsed and reformatted, so "0xcd" installs into the folder "0xCD" that the
            // byte getters look up.
            File folder = packetFolder(parseProgramId(programId));
            // The old packet is deleted before the rename; if the rename then fails, the
            // IOException is caught below and no packet remains installed.
            deleteRecursive(folder);
            if (!staging.renameTo(folder)) {
                throw new IOException("Cannot install " + folder);
            }
            Log.d(TAG, "Installed " + programId + " r" + revision);
        } catch (Exception e) {
            Log.d(TAG, "Install of " + archivePath + " failed: " + e);
        } finally {
            // After a successful rename the staging folder no longer exists, so this deletes
            // nothing; on any other path it removes the partial files.
            deleteRecursive(staging);
            archive.delete();
        }
    }

    /**
     * The md5 of the installed archive, or "" when there is none.
     */
    public String getFirmwareMD5(String programId) {
        try {
            String path = new File(packetFolder(parseProgramId(programId)), MD5_FILE).getPath();
            // trim drops a trailing newline or spaces around the stored hash.
            return FileUtility.exists(path) ? FileUtility.getStringFromFile(path).trim() : "";
        } catch (IOException | NumberFormatException e) {
            return "";
        }
    }

    /**
     * 0 when no packet is installed.
     */
    public int getFirmwareRevision(byte programId) {
        Document manifest = manifest(programId);
        // A revision attribute that is present but not a number throws NumberFormatException out
        // of this method.
        return manifest == null ? 0 : intAttribute(manifest, "revision");
    }

    /**
     * 0 when no packet is installed or the packet names no config.
     */
    public int getFirmwareConfig(byte programId) {
        Document manifest = manifest(programId);
        return manifest == null ? 0 : intAttribute(manifest, "config");
    }

    public String getMainFirmwarePathByRobotId(byte programId) {
        Document manifest = manifest(programId);
        if (manifest == null) return null;
        // A manifest without main gives "", which getFirmwarePath turns into null.
        return getFirmwarePath(manifest.getDocumentElement().getAttribute("main"), programId);
    }

    /**
     * The path of a firmware file of the installed packet, or null when the packet lacks it.
     */
    public String getFirmwarePath(String name, byte programId) {
        if (name == null || name.isEmpty()) return null;
        File file = new File(packetFolder(programId), name);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    private Document manifest(byte programId) {
        return XmlParser.getLocalDocument(new File(packetFolder(programId), MANIFEST).getPath());
    }

    private File packetFolder(byte programId) {
        // Masking keeps the byte unsigned: 0xCD is -51 as a byte, which would format as FFFFFFCD;
        // masked it is 205 and formats as "0xCD".
        return new File(root, String.format("0x%02X", programId & 0xFF));
    }

    private static byte parseProgramId(String programId) {
        // Only a lowercase "0x" prefix is removed: "0xCD" gives 205, cast to -51; "0XCD" throws
        // NumberFormatException.
        return (byte) Integer.parseInt(programId.replace("0x", ""), 16);
    }

    private static int intAttribute(Document document, String name) {
        Element element = document.getDocumentElement();
        String value = element.getAttribute(name);
        // A missing attribute reads as "" in DOM and gives 0.
        return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    private static void unzip(File archive, File folder) throws IOException {
        // The trailing separator stops a sibling folder whose name starts the same way from
        // passing the prefix test; an entry such as "../x" resolves outside the folder and throws.
        String base = folder.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                if (!file.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Invalid entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created here too, since an archive may list a file without a
                // directory entry for its folder.
                file.getParentFile().mkdirs();
                FileUtility.copy(zip, new FileOutputStream(file));
            }
        } finally {
            zip.close();
        }
    }

    private static void writeString(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory; a
     * missing path gives null children and the delete simply fails.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }
}
