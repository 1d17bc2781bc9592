/*
 * Checks a remote packet index against the firmware recorded by FirmwareManager and downloads the
 * packets that differ. The index XML is downloaded over a local copy and parsed into localXml, the
 * same document that getRobotModel and getDatabaseVersion later query. The update check runs on
 * its own thread: entries whose md5 differs from the local firmware hash, and whose optional
 * config minimum fits the device family, are queued. A second thread then downloads each archive
 * into FirmwareManager's temporary folder, passes it to FirmwareManager, and reports progress
 * through PacketManagerListener.
 */
package it.valsavik.ambrogiocore.library.robot.commons;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import it.valsavik.ambrogiocore.application.Config;
import it.valsavik.ambrogiocore.library.utility.Downloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PacketManager {

    private static final String TAG = "PM";
    /**
     * Singleton; fields are filled in only on the first getInstance call.
     */
    private static PacketManager instance = null;

    private Context context;
    private List<UpdatePair> availableUpdates;

    private String databaseUrl;
    private String localTempPath;
    private String localPacketPath;
    private Document onlinePacket;
    private Document localXml;

    static public final String PACKET_XML = "packet_index.xml";

    private PacketManagerListener listener;
    private boolean working;
    private int lastP;


    /**
     * The first call fixes the context, the database URL, and the index location under
     * FirmwareManager's root. It also parses any index already on disk so that lookups work before
     * an update check. Parse errors are swallowed, which leaves localXml null.
     */
    public static PacketManager getInstance(Context context) {
        if (instance == null) {
            instance = new PacketManager();
            instance.context = context;

            instance.databaseUrl = Config.databaseUrl(context);
            instance.localPacketPath = FirmwareManager.getInstance(context).getRoot()+File.separator+PACKET_XML;
            instance.availableUpdates = new ArrayList<>();

            instance.listener = null;
            instance.working = false;

            try {
                instance.localXml = XmlParser.getLocalDocument(instance.localPacketPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public void setListener(PacketManagerListener l) {
        listener = l;
    }

    /*
    Ottiene il documento xml con l'indicazione dei pacchetti disponibili
    */
    private void readOnlinePacketIndex() {
        // Downloads the remote index onto the local path with no progress listener, then parses
        // whatever file is there afterwards. This replaces localXml for every later lookup.
        String xmlUrl = String.format("%s/%s", instance.databaseUrl, PACKET_XML);
        Downloader.download(xmlUrl, localPacketPath, null);
        localXml = XmlParser.getLocalDocument(localPacketPath);
    }

    public String getPacketIndexPath() {
        File file = new File(localPacketPath);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * The local version is the MD5 that FirmwareManager reports for the program id, and it is
     * compared by exact string equality.
     */
    private String checkPacketVersion(String programId) {
        return FirmwareManager.getInstance(context).getFirmwareMD5(programId);
    }


    //////////////////////////////////////////////////////////////////////////////////
	/*
	 * Verifica l'elenco degli aggiornamenti disponibili
	 */
    public void checkAvailableUpdates() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                _checkAvailableUpdates();
            }
        }).start();
    }

    /**
     * Unlike the image check, this always re-reads the remote index before building a fresh update
     * list.
     */
    private void _checkAvailableUpdates() {

        //Leggo xml con l'elenco dei pacchetti on-line
        readOnlinePacketIndex();
        //Inizializzo array aggiornamenti
        availableUpdates = new ArrayList<>();
        working = true;

        if (localXml != null) {
            NodeList onlinePackets = localXml.getElementsByTagName("packet");

            for (int i = 0; onlinePackets != null && i < onlinePackets.getLength(); i++) {
                Node e = onlinePackets.item(i);
                String programid = e.getAttributes().getNamedItem("programid").getNodeValue();
                // A packet element's first child text is the archive name. programid and md5 are
                // required attributes, and config is an optional integer minimum.
                String archive = e.getFirstChild().getNodeValue();
                String version = e.getAttributes().getNamedItem("md5").getNodeValue();
                Node configNode = e.getAttributes().getNamedItem("config");
                String config = null;
                if (configNode!=null){
                  config  = configNode.getNodeValue();
                }
                String localVersion = checkPacketVersion(programid);
                Log.d(TAG, "MD5 "+archive+": "+version + ", " + localVersion);
                // Only a hash mismatch is considered. The entry is then queued if it has no
                // config, or if the device family's limit accepts that minimum.
                if (!version.equals(localVersion)) {
                    if (config==null || checkCompatibilityForProgramid(programid, Integer.valueOf(config))){
                        // aggiungi
                        Log.d(TAG, "Added "+archive);
                        availableUpdates.add(new UpdatePair(programid, archive));
                    }
                }
            }
        }

        if (listener != null) {
            listener.onCheckCompleted(availableUpdates.size());
        }

        // working is cleared before the download thread starts, and _startDownload sets it again,
        // so isWorking can briefly read false between the two phases.
        working = false;
        startDownload();
    }


    //////////////////////////////////////////////////////////////////////////////
    //do-download
    public void startDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                _startDownload();
            }
        }).start();
    }

    /**
     * Archives are fetched sequentially. The listener gets zero-based indexes and then
     * onUpdateCompleted, even when the list is empty.
     */
    private void _startDownload() {
        working = true;

        int i = 0;
        for (UpdatePair update: availableUpdates) {
            downloadUpdate(update);
            if (listener != null) {
                listener.onDownloadCompleted(i);
            }
            i++;
        }

        if (listener != null) {
            listener.onUpdateCompleted();
        }

        working = false;
    }

    private void downloadUpdate(UpdatePair update) {
        String packetUrl = String.format("%s/%s", instance.databaseUrl, update.getArchiveName());
        String temporaryFolder = String.valueOf(FirmwareManager.getInstance(context).getTemporaryFolder());
        // The archive name comes from the remote index, so the joined path is checked against the
        // temporary folder before anything is written.
        String temporaryFile = temporaryFolder+"/"+ update.getArchiveName();
        if (!isInsideFolder(temporaryFolder, temporaryFile)) {
            Log.d(TAG, "Invalid archive path " + temporaryFile);
            return;
        }

        lastP = -1;
        Downloader.OnProgressListener progressListener = new Downloader.OnProgressListener() {

            @Override
            public void progress(float p, Exception exc) {
                // Logs only when the tenths value changes. For example, successive 0.12 and 0.15
                // both give 1, so only the first is logged.
                int newP = ((int) (p * 10.0f));
                if (newP != lastP) {
                    Log.d(TAG, ""+newP);
                }
                lastP = newP;
            }
        };

        // Only a successful download is handed to FirmwareManager for this program id, so a failed
        // one leaves the installed firmware unchanged.
        if (Downloader.download(packetUrl, temporaryFile, progressListener)) {
            //addfirmwares
            FirmwareManager.getInstance(context).updateFirmwaresForRobot(update.getProgramId(), temporaryFile, 0);
        }
    }

    /**
     * Canonical-path containment check. Resolved ".." or symlinked paths outside the folder, and
     * IOExceptions, all return false.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    //////////////////////////////////////////////////////////////////////////////
    public boolean isWorking() {
        return working;
    }

    //////////////////////////////////////////////////////////////////////////////
    public String getRobotModel(byte programid) {

        Document doc = localXml;
        String programIdPosition = "0x".concat(String.format("%02x", programid).toUpperCase());

        if (doc != null) {
            NodeList items = doc.getElementsByTagName("packet");
            for (int i = 0; items != null && i < items.getLength(); i++) {
                Node item = items.item(i);
                if (item.getAttributes().getNamedItem("programid").getNodeValue().equals(programIdPosition))
                    return item.getAttributes().getNamedItem("name").getNodeValue();
            }
        }
        return "";
    }

    /**
     * Takes the largest decimal version attribute across all packets. It starts at 0, so an absent
     * document or no packets gives 0 and negative versions never win.
     */
    public int getDatabaseVersion() {
        int max = 0;
        Document doc = localXml;

        if (doc != null) {

            NodeList items = doc.getElementsByTagName("packet");
            for (int i = 0; items != null && i < items.getLength(); i++) {
                Node item = items.item(i);
                int version = Integer.parseInt(item.getAttributes().getNamedItem("version").getNodeValue(), 10);
                if (version > max) max = version;
            }
        }
        return max;
    }

    // ----- INTERFACE TO LISTEN CHANGES -----

    static public interface PacketManagerListener {
        public void onCheckCompleted(int count);

        public void onDownloadCompleted(int current);

        public void onUpdateCompleted();
    }

    /**
     * Holds the program id as first and the archive file name as second.
     */
    public class UpdatePair extends Pair<String, String> {

        public UpdatePair(String programId, String archiveName) {
            super(programId, archiveName);
        }

        public String getProgramId() {
            return this.first;
        }

        public String getArchiveName() {
            return this.second;
        }
    }


    /**
     * Returns false only when the program id falls in one of the three lists and minCodeVersion
     * exceeds that list's Config limit. Ids in no list are always compatible.
     */
    private boolean checkCompatibilityForProgramid(String programid, int minCodeVersion){

        boolean compatible = true;
        List<Byte> l30Devices = Arrays.asList((byte) 0x60, (byte) 0x63, (byte) 0x61);
        List<Byte> l75Devices = Arrays.asList((byte) 0x57, (byte) 0x5A, (byte) 0x5B, (byte) 0x52, (byte) 0x50, (byte) 0x53, (byte) 0x54, (byte) 0x5C, (byte) 0x5D, (byte) 0x5E, (byte) 0x58, (byte) 0x51, (byte) 0x5F);
        List<Byte> l200Devices = Arrays.asList((byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x09, (byte) 0x0A, (byte) 0x11, (byte) 0x07, (byte) 0x10, (byte) 0x08, (byte) 0x12, (byte) 0x64, (byte) 0x65, (byte) 0x6B, (byte) 0x6C, (byte) 0x66, (byte) 0x6E, (byte) 0x6f);

        // Strips the "0x" prefix, parses the rest as hex and narrows it to a byte. For example,
        // "0x6f" parses to 111, which equals the (byte) 0x6f entry in the list.
        byte programIdByte = (byte) Integer.parseInt(programid.replace("0x", ""), 16);

        if (l30Devices.contains(programIdByte) && minCodeVersion > Config.L30_CONFIG) {
            compatible = false;
        }
        if (l75Devices.contains(programIdByte) && minCodeVersion > Config.L75_CONFIG) {
            compatible = false;
        }
        if (l200Devices.contains(programIdByte) && minCodeVersion > Config.L200_CONFIG) {
            compatible = false;
        }

        return compatible;

    }

}
