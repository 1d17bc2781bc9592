/*
 * Keeps a folder of per-program PNG images in the app's files directory in step with a remote
 * image index, and hands those images out as bitmaps. The update path runs on background threads:
 * the index XML is fetched once and cached, each entry's md5 is compared with the hash of the
 * matching local file, and mismatches are collected into availableUpdates. That list is then
 * downloaded entry by entry, with ImageManagerListener told the count, each finished index and the
 * end. getImageDrawable reads from the same folder, falls back to a bundled placeholder, and warns
 * ImageRobotListener once.
 */
package it.valsavik.ambrogiocore.library.robot.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.Config;
import it.valsavik.ambrogiocore.library.utility.Downloader;
import it.valsavik.ambrogiocore.library.utility.MD5;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageManager {

    private static final String TAG = "PM";
    /**
     * Single shared instance; every field below is set up only by the first getInstance call.
     */
    private static ImageManager instance = null;

    private Context context;
    private List<ImagePair> availableUpdates;

    private String databaseUrl;
    private String localTempPath;
    private String localIndexPath;
    private Document onlineImageDocument;

    // images
    private static final String IMAGES_FOLDER = "Images";
    private static final String IMAGES_INDEX_FILE = "image_index.xml";
    private static final String IMAGES_EXTENSION = ".png";
    private File imagesDirectory;

    private ImageManagerListener listener;
    private boolean working;
    private int lastP;
    /**
     * Stays true until the first missing image is reported, so onRobotImageNotFound fires at most
     * once per instance.
     */
    private boolean imageNotFoundAlert = true;

    private ImageRobotListener imageRobotListener;

    /**
     * Lazily builds the singleton on first call, so the context from later calls is ignored. It
     * also creates the Images folder, and mkdir's result can be ignored because the folder may
     * already exist.
     */
    public static ImageManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImageManager();
            instance.context = context;

            instance.databaseUrl = Config.databaseUrl(context);
            instance.onlineImageDocument = null;

            instance.imagesDirectory = new File(context.getFilesDir().getPath() + File.separator + IMAGES_FOLDER);
            instance.imagesDirectory.mkdir();

            instance.localIndexPath = instance.imagesDirectory+File.separator+IMAGES_INDEX_FILE;
            instance.availableUpdates = new ArrayList<>();

            instance.listener = null;
            instance.working = false;
            instance.imageNotFoundAlert = true;
        }
        return instance;
    }

    public void setListener(ImageManagerListener l) {
        listener = l;
    }

    public void setImageRobotListener(ImageRobotListener listener) {
        this.imageRobotListener = listener;
    }

    public void removeImageRobotListener(ImageRobotListener listener) {
        // Only the given listener is cleared, so one registered after it stays.
        if (this.imageRobotListener == listener) this.imageRobotListener = null;
    }

    /*
    Ottiene il documento xml con l'indicazione delle immagini disponibili
    */
    private boolean readOnlineImagesIndex() {
        // The URL is the configured database base plus the index file name. A null parse result
        // makes the method return false, which the update check treats as "nothing to compare".
        String xmlUrl = String.format("%s/%s", instance.databaseUrl, IMAGES_INDEX_FILE);
        Log.d(TAG, "Images xml: "+xmlUrl);
        onlineImageDocument = XmlParser.getOnlineDocument(xmlUrl);
        return (onlineImageDocument != null);
    }

    /**
     * Returns the absolute path only when the local index file exists, otherwise null.
     */
    public String getImageIndexPath() {
        File file = new File(localIndexPath);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    private String imagePath(String programId) {
        return imagesDirectory+File.separator+programId+IMAGES_EXTENSION;
    }

    private String imagePath(byte programId) {
        // Byte ids map to names like the existing example: 0x0A is formatted as "0a", uppercased
        // to "0A" and prefixed to "0x0A". A negative byte formats as its unsigned two-digit value.
        String programIdStr = "0x".concat(String.format("%02x", programId).toUpperCase()); // es: 0x30
        return imagesDirectory+File.separator+programIdStr+IMAGES_EXTENSION;
    }

    /**
     * Decodes the stored PNG as ARGB_8888. A missing or undecodable file gives null or an
     * exception, and both fall through to the placeholder below.
     */
    public Bitmap getImageDrawable(byte programId) {
        Bitmap image;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            String imagePath = imagePath(programId);
            Log.d(TAG, "Get image "+imagePath);

            image = BitmapFactory.decodeFile(imagePath, options);
            if (image != null) {
                return image;
            }
            else {
                Log.d(TAG, "Errore immagine");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // alert
        if (imageRobotListener != null && imageNotFoundAlert) {
            imageRobotListener.onRobotImageNotFound();
            imageNotFoundAlert = false;
        }
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.unknow);
    }

    /**
     * Hashes the local image for a string program id. It returns an empty string when the file is
     * absent or hashing throws, and that value is then compared against the index md5.
     */
    private String checkImageVersion(String programId) {
        String md5 = "";

        // check local image file
        File image = new File(imagePath(programId));
        if (image.exists()) {
            // get md5
            try {
                md5 = MD5.getMD5(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return md5;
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

    private void _checkAvailableUpdates() {

        // A document fetched earlier is reused, so the remote index is read at most once per
        // instance unless a fetch fails. If both the cache and the fetch are empty,
        // availableUpdates keeps its previous contents.
        if (onlineImageDocument != null || readOnlineImagesIndex()) {
            //Inizializzo array aggiornamenti
            availableUpdates = new ArrayList<>();
            working = true;

            // Each image element carries programid and md5 attributes, and its first child's text
            // is the remote file name.
            NodeList onlineImages = onlineImageDocument.getElementsByTagName("image");

            for (int i = 0; onlineImages != null && i < onlineImages.getLength(); i++) {
                Node e = onlineImages.item(i);
                String programid = e.getAttributes().getNamedItem("programid").getNodeValue();
                String imageName = e.getFirstChild().getNodeValue();
                String version = e.getAttributes().getNamedItem("md5").getNodeValue();
                Log.d(TAG, "Compare "+imageName);
                // A different or empty local hash queues the entry, so missing files are
                // downloaded too.
                if (!MD5.compare(version, checkImageVersion(programid))) {
                    // aggiungi
                    availableUpdates.add(new ImagePair(programid, imageName));
                }
            }

            working = false;
        }

        // The count is reported even when the index could not be read, and the download below
        // still runs on whatever list is present.
        if (listener != null) {
            listener.onCheckCompleted(availableUpdates.size());
        }

        // Hands off to a second thread, so the check thread ends without waiting for downloads.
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
     * Downloads entries one at a time in list order, and working stays true for the whole loop.
     */
    private void _startDownload() {
        working = true;

        int i = 0;
        for (ImagePair update: availableUpdates) {
            downloadUpdate(update);
            if (listener != null) {
                // The index passed is zero-based, so for three updates the listener sees 0, 1, 2
                // and then onUpdateCompleted.
                listener.onDownloadCompleted(i);
            }
            i++;
        }

        if (listener != null) {
            listener.onUpdateCompleted();
        }

        working = false;
    }

    private void downloadUpdate(ImagePair update) {
        String packetUrl = String.format("%s/%s", instance.databaseUrl, update.getImageName());
        String destFile = imagePath(update.getProgramId());
        // The program id comes from the remote index, so the resolved destination must stay inside
        // the Images folder. Otherwise the entry is skipped.
        if (!isInsideFolder(imagesDirectory.getPath(), destFile)) {
            Log.d(TAG, "Invalid image path " + destFile);
            return;
        }

        lastP = -1;
        Downloader.OnProgressListener progressListener = new Downloader.OnProgressListener() {

            @Override
            public void progress(float p, Exception exc) {
                // Progress is scaled by ten and truncated, so 0.37 and 0.39 both become 3 and only
                // the first is logged.
                int newP = ((int) (p * 10.0f));
                if (newP != lastP) {
                    Log.d(TAG, ""+newP);
                }
                lastP = newP;
            }
        };

        if (Downloader.download(packetUrl, destFile, progressListener))
            Log.d(TAG, "Download done. " + destFile);
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. For example,
     * Images/../x.png resolves outside the folder and fails the check. The trailing separator
     * keeps sibling names like "Images2" and the folder itself from matching. An IOException
     * counts as outside.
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


    // ----- INTERFACE TO LISTEN CHANGES -----

    static public interface ImageManagerListener {
        public void onCheckCompleted(int count);

        public void onDownloadCompleted(int current);

        public void onUpdateCompleted();
    }


    static public interface ImageRobotListener {

        public void onRobotImageNotFound();
    }

    /**
     * Holds the program id as first and the remote file name as second.
     */
    public class ImagePair extends Pair<String, String> {


        public ImagePair(String programId, String imageName) {
            super(programId, imageName);
        }

        public String getProgramId() {
            return this.first;
        }

        public String getImageName() {
            return this.second;
        }
    }
}
