// Stand-in for the OptiFine jar's patcher API, written from OptiForge's callers: where the
// patcher reads the base entries it patches from.
package optifine;

import java.io.IOException;
import java.io.InputStream;

public interface IResourceProvider {
    /** The entry's bytes, or null when there is no such entry. */
    InputStream getResourceStream(String path) throws IOException;
}
