/*
 * Plain holder pairing a URL with its bytes, MIME type and encoding.
 */
package com.drametor.luckystreak;

class CacheEntry
{
    public String mimeType;
    public String encoding;
    public byte[] data;
    public String url;
}
