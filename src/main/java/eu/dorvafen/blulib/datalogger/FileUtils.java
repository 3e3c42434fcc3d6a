package eu.dorvafen.blulib.datalogger;

import java.io.File;
import java.io.IOException;

// File helper of blulib: makes sure a file's folder exists before the
// file is opened for writing.
class FileUtils {
    static void prepareFile(File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
    }
}
