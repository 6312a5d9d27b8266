/*
 * Contract for a file store tied to one folder, letting callers test, read, write and delete files
 * by name.
 */
package util.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface IFileUtil {
    public boolean IsExist(String fileName);

    public File ReadAsFile(String filePath);

    public InputStream ReadAsInputStream(String filePath) throws IOException;

    public void WriteToFile(String filePath, InputStream is);

    public void WriteToFile(String filePath, byte[] data);

    public void DeleteFile(String filePath);

    public void DeleteAllFile();
}
