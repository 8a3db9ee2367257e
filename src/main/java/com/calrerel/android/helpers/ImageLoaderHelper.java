/*
 * Loads remote images into ImageViews through two cache levels: an in-memory LRU of decoded
 * bitmaps and a directory of raw downloads named by the URL's hash code. DisplayImage checks
 * memory, then disk, then downloads on the calling thread. If that fails, it shows a filler and
 * pushes a request onto a stack served by one low-priority background thread, which repeats the
 * lookup and posts the result to the UI thread only if the view's tag still equals the URL. One
 * instance is shared through getImageLoaderHelper, and decoding scales images down by powers of
 * two toward REQUIRED_SIZE.
 */
package com.calrerel.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.common.util.CacheUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import net.atoom.android.tt.util.LRUCache;

public class ImageLoaderHelper {
    private static String TAG = "ImageLoader";

    /**
     * clearCache sets this back to null, so the next getImageLoaderHelper call builds a new
     * instance.
     */
    private static ImageLoaderHelper singletonImageLoaderHelper;

    private LRUCache<String, Bitmap> cache;
    private static File cacheDir;
    /**
     * Static and overwritten by the constructor, so the static decodeFile uses the size given when
     * the singleton was last created; 500 applies only before any instance exists.
     */
    private static int REQUIRED_SIZE = 500;

    /**
     * Capacities handed to LRUCache: 2,097,152 for tablets and 262,144 for phones; how entries
     * count against them is up to LRUCache.
     */
    private final int TABLET_CACHE_SIZE = 1024 * 1024 * 2;
    private final int PHONE_CACHE_SIZE = 1024 * 256;
    private Top10Session session;

    PhotosQueue photosQueue = new PhotosQueue();
    /**
     * Created with the instance but started only by the first queuePhoto call.
     */
    PhotosLoader photoLoaderThread = new PhotosLoader();

    final int stub_id = R.drawable.filler_icon;

    private ImageLoaderHelper(Context c, int reqSize){
        //Make the background thread low priority. This way it will not affect the UI performance
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);

        REQUIRED_SIZE = reqSize;
        // The context must be the Top10Session application; it is kept to report each download
        // result.
        session = (Top10Session)c;
        // Layout 0 is the phone layout
        if (Top10Session.getDevice_layout() == 0) {
            cache = new LRUCache<String, Bitmap>(PHONE_CACHE_SIZE);
        }
        else {
            cache = new LRUCache<String, Bitmap>(TABLET_CACHE_SIZE);
        }

        cacheDir=c.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore
     * their arguments, so only the first reqSize counts.
     */
    public synchronized static ImageLoaderHelper getImageLoaderHelper(Context c, int reqSize) {
        if (singletonImageLoaderHelper == null) {
            singletonImageLoaderHelper = new ImageLoaderHelper(c, reqSize);
        }

        return singletonImageLoaderHelper;
    }

    /**
     * Checks memory only; unlike checkImageCache it never reads the disk.
     */
    public boolean isImageInCache(String url) {
        return cache.get(url) != null;
    }

    /**
     * True when the bitmap is in memory, or when the URL's file exists on disk and decodes, in
     * which case it is also put into memory. False after clearCache (no cache), when the file is
     * absent or when decoding gives null.
     */
    public boolean checkImageCache(final String url) {
        boolean cacheResult = false;

        if (cache == null) {
            return false;
        }

        if (cache.get(url) == null) {
            // The file name is the decimal hash code, which may start with a minus sign, for
            // example "-1234567".
            String filename = String.valueOf(url.hashCode());
            File f = new File(cacheDir, filename);

             if(!f.exists()) {
                return false;
            }

            Bitmap b = decodeFile(f);
            if (b != null) {
                cache.put(url, b);
                cacheResult = true;
            }

        } else {
            cacheResult = true;
        }

        return cacheResult;
    }

    /**
     * Downloads synchronously on the calling thread and reports success or failure to the
     * session's counter with the URL before caching; any exception gives null.
     */
    public Bitmap CacheImage(String url) {
        Bitmap bm = null;
        try {
            bm = getBitmap(url);

            // Store in Cache.
            if (bm != null) {
                session.decrementImages_to_download(true, url);
                cache.put(url, bm);

            } else {
                session.decrementImages_to_download(false, url);
            }
        }
        catch (Exception ex) {
            bm = null;
        }

        return bm;
    }

    /**
     * Check if image is in cache. If not, try to load it from the URL; if that fails,
     * show the filler and queue the image for the background loader thread.
     * @param url
     * @param a
     * @param imageView
     */
    public void DisplayImage(final String url, final Activity a, ImageView imageView)
    {
        if(checkImageCache(url)) {
            imageView.setImageBitmap(cache.get(url));

        } else {
            Bitmap bm;

            // Reached on a memory and disk miss, so this fetch runs on the thread that called
            // DisplayImage.
            bm = CacheImage(url);

            // Load image from URL.
            if (bm != null) {
                imageView.setImageBitmap(bm);

            } else {   // Cannot find image file at URL, so use the default filler.
                // The request is queued before the filler is set; the loader later replaces the
                // filler only if the view's tag matches the URL.
                queuePhoto(url, a, imageView);
                imageView.setImageResource(stub_id);
            }
        }
    }

    //////////// This is a concurrent multithreading implementation.

    private void queuePhoto(final String url, final Activity a, final ImageView imageView) {
        // Drops older requests for the same view first, so a recycled view only gets its newest
        // URL.
        photosQueue.Clean(imageView);

        PhotoToLoad p = new PhotoToLoad(url, imageView);
        synchronized(photosQueue.photosToLoad){
            // A stack serves the newest request first; notifyAll wakes the loader blocked in wait.
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }

        //start thread if not running
        if(photoLoaderThread.getState() == Thread.State.NEW) photoLoaderThread.start();
    }

    /**
     * Gives the same hash-named path that getBitmap writes to, whether or not the file exists yet.
     */
    public static String getCachedImagePath(String url) {
        String filename = String.valueOf(url.hashCode());
        return new File(cacheDir, filename).getAbsolutePath();
    }

    //Task for the queue
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        public PhotoToLoad(String u, ImageView i){
            url=u;
            imageView=i;
        }
    }

    class PhotosQueue
    {
        private final Stack<PhotoToLoad> photosToLoad=new Stack<PhotoToLoad>();

        public void clear() {
            photosToLoad.clear();
        }

        /**
         * Removes every request whose view is this exact object. j advances only when nothing was
         * removed, because removal shifts the next entry into slot j. Example with [A(v1), B(v1),
         * C(v2)] and v1: A removed, then B, then C kept at j=0, leaving [C].
         */
        public void Clean(ImageView image)
        {
            // Locks the same stack that queuePhoto and the loader lock, so removal does not
            // interleave with a push or pop.
            synchronized(photosQueue.photosToLoad) {
                int len = photosToLoad.size();

                for(int j = 0; j < len ; ) {
                    if (photosToLoad.get(j).imageView == image) {
                        photosToLoad.remove(j);
                        len -= 1;

                    } else {
                        j++;
                    }
                }
            }
        }
    }

    class PhotosLoader extends Thread {
        @Override
        public void run() {

            try {
                while(true)
                {
                    //thread waits until there are images in the queue to be retrieved
                    synchronized(photosQueue.photosToLoad){
                        if(photosQueue.photosToLoad.size()==0) {
                            // wait releases the lock while blocked; a wake-up with nothing queued
                            // falls through to the size check below, which then leaves photoToLoad
                            // null.
                            photosQueue.photosToLoad.wait();
                        }
                    }

                    // Clean may empty the stack from another thread, so it is checked and popped
                    // under one lock.
                    PhotoToLoad photoToLoad = null;
                    synchronized(photosQueue.photosToLoad){
                        if(photosQueue.photosToLoad.size()!=0) {
                            photoToLoad=photosQueue.photosToLoad.pop();
                        }
                    }

                    if(photoToLoad != null) {

                        Bitmap bmp;

                        // The lookup is repeated because the image may have been cached since it
                        // was queued; this path does not update the session's download counter.
                        if (checkImageCache(photoToLoad.url)) {
                            bmp = cache.get(photoToLoad.url);
                        } else {
                            bmp = getBitmap(photoToLoad.url);

                            if (bmp != null) {
                                cache.put(photoToLoad.url, bmp);
                            }
                        }

                        Object tag=photoToLoad.imageView.getTag();
                        // Views whose tag is unset or differs from the URL are left alone; a tag
                        // that is not a String fails the cast.
                        if(tag!=null && ((String)tag).equals(photoToLoad.url)){
                            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);

                            Activity a;
                            Context imageContext = photoToLoad.imageView.getContext();

                            // The Activity is taken from the view's context directly or from a
                            // theme wrapper's base context; any other context is cast as it is.
                            if (imageContext instanceof Activity) {
                                a=(Activity)imageContext;

                            } else if (imageContext instanceof ContextThemeWrapper) {
                                a=(Activity)((ContextThemeWrapper) imageContext).getBaseContext();

                            } else {
                                a=(Activity)imageContext;
                            }

                            // The bitmap is set on the UI thread, since views may be changed only
                            // there.
                            a.runOnUiThread(bd);

                        }
                    }

                    // Thread.interrupted clears the flag and ends the loop; an interrupt while in
                    // wait throws InterruptedException instead, which also ends run.
                    if (Thread.interrupted()) {
                        break;
                    }
                }

            } catch (InterruptedException e) {}
        }
    }

    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}
        public void run()
        {
            // A null bitmap means every fetch failed, so the filler is shown.
            if(bitmap!=null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(stub_id);
            }
        }
    }

    /**
     * Interrupting ends the loader; a Thread object cannot be started again afterwards.
     */
    public void stopThread() {
        if (photoLoaderThread != null) {
            try {
                photoLoaderThread.interrupt();
            } catch (Exception ex) { }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Decode image at supplied File url into a Bitmap and then create a resized Bitmap that we can return.

    private static Bitmap decodeFile(File f) {
        return decodeFile(f, null, null);
    }

    /**
     * Decodes twice: first only the bounds, to pick a sample size, then the pixels. That needs two
     * streams, because the first is read and closed; a caller-supplied second stream is left open.
     */
    private static Bitmap decodeFile(File f, InputStream assetIS1, InputStream assetIS2) {
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            InputStream is1;

            if (assetIS1 != null) {
                is1 = assetIS1;
            } else {
                is1 = new FileInputStream(f);
            }

            BitmapFactory.decodeStream(is1, null, o);
            is1.close();

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;

            // Halves while both halves stay at least REQUIRED_SIZE. Example with 2000x1500 and
            // 500: 1000x750 gives scale 2, then 375 < 500 stops, so the image decodes near
            // 1000x750. If bounds decoding failed, outWidth is -1 and scale stays 1.
            while(true) {
                if ((width_tmp / 2 < REQUIRED_SIZE) || (height_tmp / 2 < REQUIRED_SIZE)) {
                    break;
                }

                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            o2.inPurgeable = true;
            o2.inInputShareable = true;

            try {

                Bitmap bitmap1;

                if (assetIS2 != null) {
                    bitmap1 = BitmapFactory.decodeStream(assetIS2, null, o2);
                } else {
                    InputStream is2 = new FileInputStream(f);
                    bitmap1 = BitmapFactory.decodeStream(is2, null, o2);
                    is2.close();
                }

                return bitmap1;

            } catch (OutOfMemoryError oome) {
                Log.d(TAG, "Out of memory, attempting GC", oome);
                System.gc();
            }

        } catch (Exception e) {
            Log.d(TAG, "Error loading image: " + f, e);
        }

        return null;
    }

    /**
     * Always downloads, overwriting the URL's cache file, then decodes that file. Only an
     * exception starts the ".low.png" fallback; a null decode is returned as it is.
     */
    public static Bitmap getBitmap(String url) {
        Bitmap bitmap;
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);

        try {
            // from web
            InputStream is = new URL(url).openStream();
            OutputStream os = new FileOutputStream(f);

            // Both streams are closed even when the copy fails part way.
            try {
                CacheUtil.CopyStream(is, os);
            } finally {
                os.close();
                is.close();
            }

            bitmap = decodeFile(f);

        } catch (Exception e) {
            try {
                // If a low quality image cannot be read, fall back to the URL without the ".low.png" suffix
                if (!url.endsWith(".low.png")) {
                    bitmap = null;
                } else  {

                    int endIndex = url.length() - ".low.png".length();
                    String httpUrl = url.substring(0, endIndex);

                    InputStream is = new URL(httpUrl).openStream();
                    OutputStream os = new FileOutputStream(f);

                    try {
                        CacheUtil.CopyStream(is, os);
                    } finally {
                        os.close();
                        is.close();
                    }

                    bitmap = decodeFile(f);
                }

            } catch (Exception ex1) {
                bitmap = null;
                ex1.printStackTrace();
            }
        }

        return bitmap;
    }

    public void clearCache() {
        Log.d(TAG, "clear cache");
        // Keys are copied into a set first, so the loop does not walk the cache's own key
        // collection while reading from it.
        Iterator<String> keys = new HashSet<String>(cache.getAllKeys()).iterator();

        while (keys.hasNext()) {
            String key = keys.next();
            Bitmap bMap = cache.get(key);

            if (bMap != null) {
                // Recycled bitmaps can no longer be drawn, so views still showing them must be
                // given new images.
                bMap.recycle();
            }
        }

        cache.clear();
        photosQueue.clear();

        // After this the instance has no cache or queue; callers must get a new one from
        // getImageLoaderHelper, and the loader thread keeps running until stopThread.
        singletonImageLoaderHelper = null;

        cache = null;
        photosQueue = null;
        session = null;
    }

    /**
     * Deletes every file in the app's cache directory, not only downloaded images.
     */
    public void clearData() {
        File[] files = cacheDir.listFiles();

        for (File f:files) {
            f.delete();
        }
    }

    /**
     * Logs native and Java heap figures in megabytes with two decimals, then requests garbage
     * collection twice.
     */
    public static void logHeap(Class clazz) {
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1024 * 1024));
        Double available = new Double(Debug.getNativeHeapSize()/1048576.0);
        Double free = new Double(Debug.getNativeHeapFreeSize()/1048576.0);

        DecimalFormat df = new DecimalFormat();

        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Log.d(TAG, "debug. =================================");

        Log.d(TAG, "debug.heap native: allocated " + df.format(allocated)
                + "MB of " + df.format(available)
                + "MB ("+df.format(free)+"MB free) in [" + clazz.getName().replaceAll("com.myapp.android.", "") + "]");

        // These values use integer division before formatting, so they print whole megabytes such
        // as "12.00".
        Log.d(TAG, "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");

        System.gc();
        System.gc();
    }
}
