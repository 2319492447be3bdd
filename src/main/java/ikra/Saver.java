package ikra;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** Bayt dizisini (PNG) sırayla denenen resim klasörlerinden ilk yazılabilene kaydeder. */
final class Saver {

    /**
     * Folders are tried in this order, and the first one that can be written wins.
     */
    static final String[] DIRS = {
        "file:///SDCard/BlackBerry/pictures/",
        "file:///store/home/user/pictures/"
    };

    static String save(byte[] data, String name) throws Exception {
        String last = "";
        for (int i = 0; i < DIRS.length; i++) {
            FileConnection dc = null, fc = null;
            OutputStream os = null;
            try {
                dc = (FileConnection) Connector.open(DIRS[i], Connector.READ_WRITE);
                // A missing folder is created before the file is opened.
                if (!dc.exists()) {
                    dc.mkdir();
                }
                dc.close();
                fc = (FileConnection) Connector.open(Reader.cat(DIRS[i], name), Connector.READ_WRITE);
                if (!fc.exists()) {
                    fc.create();
                } else {
                    // An older, longer file of the same name would otherwise keep its tail.
                    fc.truncate(0);
                }
                os = fc.openOutputStream();
                os.write(data, 0, data.length);
                os.close();
                fc.close();
                return DIRS[i];
            } catch (Throwable e) {
                last = String.valueOf(e);
                // What this folder left open is closed before the next one is tried; closing a
                // closed connection has no effect.
                try {
                    if (dc != null) dc.close();
                    if (fc != null) fc.close();
                    if (os != null) os.close();
                } catch (Throwable x) {
                }
            }
        }
        // This is reached only if every folder failed, and it carries the last folder's error
        // text.
        throw new Exception(last);
    }
}
