/*
 * Used in place of a real store when external storage is off: reads report nothing, ReadAsFile
 * gives null, and writes and deletes do nothing. One shared instance serves every caller, since it
 * holds no state.
 */
package util.fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class NullFileUtil implements IFileUtil {

    private static NullFileUtil instance = new NullFileUtil();

    private NullFileUtil() {
    }

    public static NullFileUtil instance() {
        return instance;
    }

    @Override
    public boolean IsExist(String fileName) {
        return false;
    }

    @Override
    public File ReadAsFile(String fileName) {
        return null;
    }

    @Override
    public InputStream ReadAsInputStream(String fileName) throws IOException {
        // Throws rather than returning a stream, so read paths fail the same way they do for a
        // missing file.
        throw new FileNotFoundException();
    }

    @Override
    public void WriteToFile(String fileName, InputStream is) {
    }

    @Override
    public void WriteToFile(String fileName, byte[] data) {
    }

    @Override
    public void DeleteFile(String fileName) {
    }

    @Override
    public void DeleteAllFile() {
    }
}
