package it.valsavik.ambrogiocore.library.utility;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import it.valsavik.ambrogiocore.library.robot.commons.FirmwareManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utils {

    private static final String TAG = "Utils";

    // Copie incluse nell'app: pacchetti "<programid>.zip" e immagini "<programid>.png"
    private static final String INIT_PACKETS = "init/packets";
    private static final String INIT_IMAGES = "init/images";
    private static final String IMAGES_FOLDER = "Images";

    public static List<Byte> arrayToList(byte[] array) {
        List<Byte> list = new ArrayList<>(array.length);
        for (byte b : array) list.add(b);
        return list;
    }

    /**
     * The buffer is ready to read: position 0, limit the list size.
     */
    public static ByteBuffer byteListToByteBuffer(List<Byte> list) {
        byte[] array = new byte[list.size()];
        for (int i = 0; i < array.length; i++) array[i] = list.get(i);
        return ByteBuffer.wrap(array);
    }

    /**
     * Copies the bytes between position and limit without moving the position. With
     * stopAtNull the copy ends before the first zero byte.
     */
    public static byte[] bufferToByteArray(ByteBuffer buffer, boolean stopAtNull) {
        ByteBuffer view = buffer.duplicate();
        int length = view.remaining();
        if (stopAtNull) {
            for (int i = 0; i < view.remaining(); i++) {
                if (view.get(view.position() + i) == 0) {
                    length = i;
                    break;
                }
            }
        }
        byte[] bytes = new byte[length];
        view.get(bytes);
        return bytes;
    }

    /**
     * Robot strings are Latin-1 and may end with a zero byte.
     */
    public static String bufferToString(ByteBuffer buffer) {
        return new String(bufferToByteArray(buffer, true), Charset.forName("ISO-8859-1"));
    }

    /**
     * The local midnight of today plus the given milliseconds: a time of day as a Date.
     */
    public static Date dateSinceStartDate(long milliseconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new Date(calendar.getTimeInMillis() + milliseconds);
    }

    public static int dps2pixels(int dps, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    /**
     * Clamps value into [min, max].
     */
    public static float range(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Installs the packets bundled in the assets unless a newer revision is already installed,
     * and copies the bundled robot images that are not there yet.
     */
    public static void initializeImageAndPackets(Context context) {
        AssetManager assets = context.getAssets();
        FirmwareManager firmwareManager = FirmwareManager.getInstance(context);
        try {
            for (String name : assets.list(INIT_PACKETS)) {
                String programId = name.substring(0, name.lastIndexOf('.'));
                File archive = new File(firmwareManager.getTemporaryFolder(), name);
                copyAsset(assets, INIT_PACKETS + "/" + name, archive);
                byte id = (byte) Integer.parseInt(programId.substring(2), 16);
                firmwareManager.updateFirmwaresForRobot(programId, archive.getPath(), firmwareManager.getFirmwareRevision(id));
            }

            File images = new File(context.getFilesDir(), IMAGES_FOLDER);
            images.mkdirs();
            for (String name : assets.list(INIT_IMAGES)) {
                File image = new File(images, name);
                if (!image.exists()) copyAsset(assets, INIT_IMAGES + "/" + name, image);
            }
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Bundled packets: " + e);
        }
    }

    private static void copyAsset(AssetManager assets, String path, File dest) throws IOException {
        InputStream in = assets.open(path);
        try {
            FileUtility.copy(in, new FileOutputStream(dest));
        } finally {
            in.close();
        }
    }
}
