/*
 * Gives callers a file store for each cache folder under .weiwei on external storage, or a store
 * that does nothing when external storage is off. setSDCard fills a map with one IFileUtil per
 * folder name, and the data helpers turn strings and byte arrays into reads and writes on the data
 * entry. The static helpers build paths, make or remove directories and save bitmaps without using
 * that map.
 */
package util.fs;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import util.misc.utils;

public class FileManager {

    private static final String APP_CACHE_FOLDER = ".weiwei";
    private static final String DATA_FOLDER = ".cache_data";
    private static final String IMAGE_FOLDER = ".cache_image";
    private static final String AUDIO_FOLDER = ".cache_audio";

    /**
     * Keyed by folder name and holds only the three cache folder entries, so a lookup with any
     * other name returns null.
     */
    private HashMap<String, IFileUtil> mFileUtils;

    public FileManager(boolean bSDCard) {
        setSDCard(bSDCard);
    }

    /**
     * Builds a fresh map and assigns it in one step, so the old stores are replaced as a whole.
     * With bSDCard true, each InstanceFileUtil constructor creates its directory, e.g. <external
     * storage>/.weiwei/.cache_image.
     */
    public void setSDCard(boolean bSDCard) {
        HashMap<String, IFileUtil> l =
                new HashMap<String, IFileUtil>(3);
        final String rootPath = APP_CACHE_FOLDER;
        if (bSDCard) {
            l.put(IMAGE_FOLDER, new InstanceFileUtil(rootPath, IMAGE_FOLDER));
            l.put(DATA_FOLDER, new InstanceFileUtil(rootPath, DATA_FOLDER));
            l.put(AUDIO_FOLDER, new InstanceFileUtil(rootPath, AUDIO_FOLDER));
        }
        else {
            l.put(IMAGE_FOLDER, NullFileUtil.instance());
            l.put(DATA_FOLDER, NullFileUtil.instance());
            l.put(AUDIO_FOLDER, NullFileUtil.instance());
        }

        mFileUtils = l;
    }

    /**
     * The audio store can be reached only through this lookup, by passing its folder name.
     */
    public IFileUtil GetFileUtilForFolder(final String folder) {
        return mFileUtils.get(folder);
    }

    public IFileUtil GetDataFileUtil() {
        return GetFileUtilForFolder(DATA_FOLDER);
    }

    public IFileUtil GetImageFileUtil() {
        return GetFileUtilForFolder(IMAGE_FOLDER);
    }

    /**
     * Encoding and write errors are ignored, so the caller cannot tell whether the string was
     * stored.
     */
    public void WriteStringToFile(String name, String string) {
        try {
            mFileUtils.get(DATA_FOLDER).WriteToFile(name, string.getBytes("UTF8"));
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns null both when nothing could be read and when decoding fails.
     */
    public String ReadStringFormFile(String key) {
        byte[] data = ReadDataFromFile(key);
        if (data != null) {
            try {
                return new String(data, "UTF-8");
            }
            catch (Exception e) {
            }
        }
        return null;
    }

    public void WriteDataToFile(String key, byte[] data) {
        mFileUtils.get(DATA_FOLDER).WriteToFile(key, data);
    }

    public void deleteDataToFile(String key) {
        mFileUtils.get(DATA_FOLDER).DeleteFile(key);
    }

    /**
     * Copies the stream in 1 KB chunks. A missing file, or the store that does nothing (it always
     * throws FileNotFoundException), ends in a printed stack trace and null rather than an
     * exception.
     */
    public byte[] ReadDataFromFile(String key) {
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            is = mFileUtils.get(DATA_FOLDER).ReadAsInputStream(key);
            byte[] buf = new byte[1024];
            int count;
            while ((count = is.read(buf)) > 0) {
                baos.write(buf, 0, count);
            }
            return baos.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            utils.SafeClose(is);
            utils.SafeClose(baos);
        }
    }

    public boolean IsDataFileExist(String key) {
        return mFileUtils.get(DATA_FOLDER).IsExist(key);
    }

    /**
     * Only joins strings: "a.jpg" gives <external storage>/.weiwei/a.jpg, and nothing is checked
     * or created.
     */
    public static String getFullPath(String fileName) {
        return Environment.getExternalStorageDirectory().toString() + "/" + APP_CACHE_FOLDER + "/" + fileName;
    }

    /**
     * Returns true when the path already exists; otherwise returns the result of mkdirs, which
     * also creates missing parents.
     */
    public static boolean createDerectory(String derectoryName) {
        File dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + APP_CACHE_FOLDER + "/" + derectoryName);
        if (dir.exists()) {
            return true;
        } else {
            return dir.mkdirs();
        }
    }

    /**
     * Deletes depth-first, so each directory is emptied before its own delete. Failures on
     * children are not reported, and the result says only whether path itself was removed.
     */
    public static boolean deleteDirectory(File path) {
        if (path == null) {
            return false;
        }
        if (path.isFile()) {
            return path.delete();
        }
        File[] files = path.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                deleteDirectory(files[i]);
            }
        }
        return path.delete();
    }

    public static void deleteFileWithoutCheckReturnValue(File file) {
        deleteDirectory(file);
    }

    /**
     * Writes JPEG at quality 100 and returns the absolute path only when compress succeeds and the
     * flush completes. Any exception or OutOfMemoryError yields null.
     */
    public static String savePicture(File file, Bitmap bitmap) {
        String filePath = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            if (saved) {
                filePath = file.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {
            }
        }
        return filePath;
    }

}
