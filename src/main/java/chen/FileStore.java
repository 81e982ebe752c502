/*
 * Reads and writes whole files through the FileConnection API, keeping one open connection per
 * path in separate read and write tables so repeated calls on a path reuse it. readFile and
 * writeFile are the entry points, and failures become null or false results. Failures while
 * opening and writing also show an alert through FileManager.alerts.
 */
package chen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileStore
{
    //==========================================================================
    //----------------------------------------------------------------------
    // Кэш открытых соединений с файлами: для чтения и для записи.
    //----------------------------------------------------------------------
    static Hashtable readConnections, writeConnections;
    //----------------------------------------------------------------------
    public static byte[] readFile(String path, int offset, int maxSize)
    {
        FileConnection con;
        DataInputStream in;
        try
        {
            //------------------------
            if ((con = openReadConnection(path)) == null)
                {
                        FileManager.ready = true;
                        return null;
                }
            //------------------------
            in = con.openDataInputStream();
            // A maxSize of zero or less, or one larger than the file, becomes the file size; for a
            // 1000-byte file, 0 reads all 1000 bytes and 200 reads the first 200.
            long fileSize = (int) con.fileSize();
            //------------------------
            if (maxSize <= 0)
                maxSize = (int) fileSize;
            else if (maxSize > fileSize)
                maxSize = (int) fileSize;
            //------------------------
            if ((fileSize <= 0) || (0 > fileSize))
            {
                        // An empty file gives null, not an empty array.
                        in.close();
                        return null;
                }
            byte[] buffer = new byte[maxSize];
            //------------------------
            in.skip(0);
            // readFully fills the whole buffer from the start of the file and throws if the file
            // is shorter; any exception yields null.
            in.readFully(buffer);
            in.close();
            //------------------------
            return buffer;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    //----------------------------------------------------------------------
    public static FileConnection openReadConnection(String path)
    {
            FileConnection fc = null;
            try
            {
                    // A cached connection is returned as is, so later calls on the same path share
                    // it.
                    if (readConnections.containsKey(path))
                            return (FileConnection) readConnections.get(path);
                    // A failed open leaves fc null and shows an alert, with a separate title for
                    // SecurityException.
                    if ((fc = (FileConnection) Connector.open(path, Connector.READ)) != null)
                            readConnections.put(path, fc);
            }
            catch (SecurityException se)
            {
                    FileManager.alerts.showMessage("Разрешения об ошибках", se.getMessage());
            }
            catch (Exception e)
            {
                    FileManager.alerts.showMessage("Ошибка", e.getMessage());
            }
            return fc;
    }
    //----------------------------------------------------------------------
    public static FileConnection openWriteConnection(String path)
    {
            FileConnection fc = null;
            try
            {
                    // Write connections are cached apart from read ones because each is opened
                    // with its own access mode.
                    if (writeConnections.containsKey(path))
                            return (FileConnection) writeConnections.get(path);
                    if ((fc = (FileConnection) Connector.open(path, Connector.WRITE)) != null)
                            writeConnections.put(path, fc);
            }
            catch (SecurityException se)
            {
                    FileManager.alerts.showMessage("Разрешения об ошибках", se.getMessage());
            }
            catch (Exception e)
            {
                    FileManager.alerts.showMessage("Ошибка", e.getMessage());
            }
            return fc;
    }
    //----------------------------------------------------------------------
    public static DataOutputStream createOutputStream(String path)
    {
            try
            {
                    // The file is deleted and recreated so the stream starts empty, and both steps
                    // ignore failures such as the file being absent or already present. A null
                    // connection ends in the outer catch, which returns null.
                    FileConnection con = openWriteConnection(path);
                    try
                    {
                            con.delete();
                    }
                    catch (Exception ex)
                    {
                    }
                    try
                    {
                            con.create();
                    }
                    catch (Exception ex)
                    {
                    }
                    return con.openDataOutputStream();
            }
            catch (Exception e)
            {
                    FileManager.alerts.showMessage("Ошибка", e.getMessage());
                    return null;
            }
    }
    //----------------------------------------------------------------------
    public static boolean writeFile(String path, byte[] buffer, int offset, int size)
    {
            // A null buffer counts as success with nothing written.
            if (null == buffer)
                    return true;
            try
            {
                    String filename = null;
                    //------------------------
                    if (path.toLowerCase().endsWith(".jar") || path.toLowerCase().endsWith(".jad"))
                    {
                            // .jar and .jad paths, in any letter case, are written under the path
                            // with p appended and then renamed through the write connection cached
                            // for that path; e.g. /dir/app.jar is written as /dir/app.jarp and
                            // renamed to app.jar.
                            filename = path.substring(path.lastIndexOf('/') + 1);
                            path = path + "p";
                    }
                    //------------------------
                    DataOutputStream out = createOutputStream(path);
                    // If createOutputStream returned null this throws, which ends in the alert and
                    // a false result.
                    out.write(buffer, 0, buffer.length);
                    out.flush();
                    out.close();
                    //------------------------
                    if (filename != null)
                            openWriteConnection(path).rename(filename);
                    //------------------------
                    return true;
            }
            catch (Exception e)
            {
                    FileManager.alerts.showMessage("Ошибка", e.getMessage());
                    return false;
            }
    }
    //==========================================================================
}
