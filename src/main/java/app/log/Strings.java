/*
 * Turns arbitrary objects into text: streams and readers are read to the end, arrays and
 * collections are joined, and anything else uses toString. asStringOr dispatches on the runtime
 * type, and join calls back into asString for each element, so nested arrays or collections are
 * flattened recursively. Reading goes through copyLong with a fixed 4096-char buffer, and I/O
 * failures are rethrown wrapped in RuntimeException.
 */
package app.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public final class Strings {

	public static String join(final String separator, final Collection coll) {

		String result = "";

		// A null or empty collection yields an empty string.
		if (null != coll && !coll.isEmpty()) {

			final Iterator it = coll.iterator();

			final StringBuilder sb = new StringBuilder(asString(it.next()));

			while (it.hasNext()) {

				final Object entry = it.next();

				// Blank entries after the first are dropped, but the first is always kept: with
				// separator "," the elements ("a", " ", "b") give "a,b", while (" ", "b") give "
				// ,b".
				if (isNotBlank(entry)) {

					sb.append(separator).append(asString(entry));
				}
			}
			result = sb.toString();
		}

		return result;
	}

	public static String join(final String separator, final Object... args) {
		return join(separator, Arrays.asList(args));
	}

	public static String readStream(final InputStream is) {

		final StringWriter writer = new StringWriter();
		// Bytes are decoded as UTF-8, and the stream is read to its end but not closed here.
		final Reader reader = new InputStreamReader(is, Charset.forName("UTF-8"));
		copy(reader, writer);
		return writer.toString();
	}

	public static String readReader(final Reader reader) {
		
		final StringWriter writer = new StringWriter();
		copy(reader, writer);
		return writer.toString();
	}
	

    public static int copy(final Reader input, final Writer output) {
        final long count = copyLong(input, output);
        // Counts beyond Integer.MAX_VALUE come back as -1; copyLong gives the real count.
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }
	
    public static long copyLong(final Reader input, final Writer output) {
        try {
            final char[] buffer = new char[4096];
            long count = 0L;
            int n;
            while (-1 != (n = input.read(buffer))) {
               output.write(buffer, 0, n);
                count += n;
            }
            return count;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
	public static String asString(final Object maybeString) {
		return asStringOr(maybeString, "");
	}
	
	public static String asStringOr(final Object maybeString, final String defaultValue) {

		String result = defaultValue;

		if (null != maybeString) {
			
			if (maybeString instanceof InputStream) {
		        result = readStream((InputStream) maybeString);
			} else if (maybeString instanceof Reader) {
		        result = readReader((Reader) maybeString);
			} else if (maybeString instanceof Object[]) {
		        result = join("", (Object[]) maybeString);
			} else if (maybeString instanceof Collection) {
		        result = join("", (Collection) maybeString);
			} else {
				result = maybeString.toString();
			}
		}
		return result;
	}

	public static boolean isNotBlank(final Object maybeString) {
		// A null argument gives false, and passing a stream or reader consumes it.
		return asString(maybeString).trim().length() != 0;
	}

}
