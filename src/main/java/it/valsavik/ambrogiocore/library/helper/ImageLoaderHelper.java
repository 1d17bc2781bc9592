package it.valsavik.ambrogiocore.library.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import it.valsavik.ambrogiocore.R;

/**
 * Configura Universal Image Loader per le immagini remote (news): cache in memoria e su disco.
 */
public class ImageLoaderHelper {

    private static final int DISK_CACHE_SIZE = 20 * 1024 * 1024;

    public static boolean isConfigured() {
        return ImageLoader.getInstance().isInited();
    }

    public static void configure(Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.news_placeholder)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .diskCacheSize(DISK_CACHE_SIZE)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
