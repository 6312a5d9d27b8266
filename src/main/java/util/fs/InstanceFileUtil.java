/*
 * Stores files by name inside one directory on external storage, created when the object is built.
 * Every operation turns a name into a File through ReadAsFile. The byte-array write wraps the data
 * in a stream and reuses the stream write, so both writes share one copy and cleanup path.
 */
package util.fs;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.misc.utils;

public class InstanceFileUtil implements IFileUtil {

    /**
     * Fixed after construction; ReadAsFile joins each name to it with the platform separator.
     */
    private File mFolder;

    InstanceFileUtil(String root, String folder) {
        File root_folder = new File(Environment.getExternalStorageDirectory(), root);
        File dir = new File(root_folder, folder);

        // Created up front so that later writes find the folder in place.
        createDirectory(dir);
        mFolder = dir;
    }

    @Override
    public boolean IsExist(String fileName) {
        return ReadAsFile(fileName).exists();
    }

    @Override
    public File ReadAsFile(String fileName) {
        // For the image store, the name img1 gives <external storage>/.weiwei/.cache_image/img1.
        String fileUrl = mFolder.toString() + File.separator + fileName;
        return new File(fileUrl);
    }

    @Override
    public InputStream ReadAsInputStream(String fileName) throws IOException {
        return new FileInputStream(ReadAsFile(fileName));
    }

    /**
     * Errors are swallowed; a file that could not be written whole is deleted. Closes the given
     * stream through its buffered wrapper.
     */
    @Override
    public void WriteToFile(String fileName, InputStream is) {
        InputStream in = new BufferedInputStream(is);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(ReadAsFile(fileName)));
            byte[] b = new byte[2048];
            int c;
            // Flushing after each 2 KB chunk pushes the data to the file as it is copied.
            while ((c = in.read(b)) != -1) {
                out.write(b, 0, c);
                out.flush();
            }
            out.flush();
        }
        catch (Exception e) {
            utils.SafeClose(out);
            // The output is closed first, so the partly written file is released before it is
            // deleted.
            ReadAsFile(fileName).delete();
        }
        finally {
            utils.SafeClose(out);
            utils.SafeClose(in);
        }
    }

    @Override
    public void WriteToFile(String fileName, byte[] data) {
        InputStream is = new ByteArrayInputStream(data);
        try {
            WriteToFile(fileName, is);
        }
        finally {
            utils.SafeClose(is);
        }
    }

    @Override
    public void DeleteFile(String fileName) {
        ReadAsFile(fileName).delete();
    }

    @Override
    public void DeleteAllFile() {
        // Deletes each direct entry, then the folder itself, which succeeds only once the folder
        // is empty. Entries that are non-empty directories remain.
        String[] children = mFolder.list();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                File file = new File(mFolder, children[i]);
                file.delete();
            }
        }
        mFolder.delete();
    }

    private static final void createDirectory(File folder) {
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }
}
