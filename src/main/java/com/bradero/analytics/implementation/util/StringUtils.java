package com.bradero.analytics.implementation.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

public class StringUtils {

    private static final String UTF8 = "UTF-8";

    /**
     * String.format with Locale.US. On a format error, e.g. a missing argument, the format itself
     * is returned.
     */
    public static String tryFormatString(String format, Object... args)
    {
        if (format == null)
            return null;

        try {
            return String.format(Locale.US, format, args);
        }
        catch (IllegalFormatException e) {
            return format;
        }
    }

    /**
     * Returns null for null.
     */
    public static byte[] getUTF8Bytes(String string)
    {
        return string != null ? string.getBytes(Charset.forName(UTF8)) : null;
    }

    /**
     * Reads the stream to its end as UTF-8 text, and closes it.
     */
    public static String readUTF8(InputStream in) throws IOException
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);

            return new String(bytes.toByteArray(), Charset.forName(UTF8));
        }
        finally {
            in.close();
        }
    }

    /**
     * Joins key=value pairs with '&', in the map's iteration order. With encode, keys and values
     * are URL-encoded as UTF-8. A null value gives an empty one ("key=").
     */
    public static String encodeURLParams(Map<String, Object> params, boolean encode)
    {
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, Object> entry : params.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue() != null ? entry.getValue().toString() : "";

            if (result.length() > 0)
                result.append('&');

            result.append(encode ? encodeURLString(key) : key);
            result.append('=');
            result.append(encode ? encodeURLString(value) : value);
        }

        return result.toString();
    }

    private static String encodeURLString(String string)
    {
        try {
            return URLEncoder.encode(string, UTF8);
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
