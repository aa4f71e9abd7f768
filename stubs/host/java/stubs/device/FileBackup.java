/*
 * Stand-in for the platform's native file backup (FileBackupHelperBase's native part, which the
 * shared-preferences and file backup helpers call and which does nothing under Robolectric): a
 * backup writes each file whole as one entity under its key (every backup a full one: no state is
 * compared), and a restore writes an entity's data back to its file.
 */
package stubs.device;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class FileBackup {

    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) {
        try {
            for (int i = 0; i < files.length; i++) {
                File file = new File(files[i]);
                if (file.exists()) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    data.writeEntityHeader(keys[i], bytes.length);
                    data.writeEntityData(bytes, bytes.length);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected boolean writeFile(File file, BackupDataInputStream in) {
        try {
            Files.write(file.toPath(), in.readNBytes(in.size()));
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
