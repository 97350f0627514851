/*
 * Holds the file separator and the UTF-8 charset shared by the ZIP code; UTF-8 also serves as the
 * default charset.
 */
package zip;

import java.io.File;
import java.nio.charset.Charset;

/**
 * ZIP Format Constants
 */
public abstract class Constants {
    public static final String FILE_SEPARATOR = File.separator;
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset DEFAULT_CHARSET = UTF_8;
}
