/*
 * Gives each app installation a lasting random identifier. On the first call a UUID string is
 * written to a file in the app's private files folder. The value read back is cached in a static
 * field, so the file is read once per process. Any failure is swallowed and null is returned, and
 * a later call tries again.
 */
package de.daltalix.android.idhashlib;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static final String IR_FOLDER = "interrogare_lib";
    private static final String ID_FILE = "installation.id";
    /**
     * Cached identifier; it stays null until a read succeeds, so every call before that retries
     * the file.
     */
    private static String id = null;

    public static String getInstallationId(Context context) {
        if (id == null) {
            File irFolder = new File(context.getFilesDir(), IR_FOLDER);
            if (!irFolder.exists()) {
                irFolder.mkdirs();
            }
            File installation = new File(irFolder, ID_FILE);
            try {
                // The file is written only when it is missing, so the same UUID is returned across
                // restarts until the app data is cleared.
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                id = readInstallationFile(installation);
            } catch (Exception e) {
            }
        }
        return id;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		try {
			out.write(id.getBytes());
		} finally {
			out.close();
		}
	}
}
