// Stand-in for the OptiFine jar's patcher API, written from OptiForge's callers: base entries
// read from a zip the caller keeps open.
package optifine;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceProvider implements IResourceProvider {
    private final ZipFile zip;

    public ZipResourceProvider(ZipFile zip) {
        this.zip = zip;
    }

    @Override
    public InputStream getResourceStream(String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        return entry == null ? null : zip.getInputStream(entry);
    }
}
