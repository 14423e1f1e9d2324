import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

/**
 * Build step, compile time only: the SDK's android.jar hides Context.getToken(Context), but
 * Robolectric's android-all keeps it, and javac then refuses RemoteFirebaseMessagingService's own
 * static getToken(Context). This writes a copy of android/content/Context.class with that name
 * changed, which the pom puts before android-all on the compile class path. Tests run on the real
 * class.
 * Arguments: the android-all jar, the output folder.
 */
public class PublicContext {
    public static void main(String[] args) throws Exception {
        byte[] data;
        try (ZipFile jar = new ZipFile(args[0]);
             InputStream in = jar.getInputStream(jar.getEntry("android/content/Context.class"))) {
            data = in.readAllBytes();
        }
        // The constant pool entry of the name: tag 1, length 8, "getToken".
        byte[] name = "\u0001\u0000\u0008getToken".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, name);
        if (at < 0) {
            throw new IllegalStateException("getToken not found in Context.class");
        }
        data[at + name.length - 1] = 'X';
        Path out = Path.of(args[1], "android", "content", "Context.class");
        Files.createDirectories(out.getParent());
        Files.write(out, data);
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) j++;
            if (j == part.length) return i;
        }
        return -1;
    }
}
