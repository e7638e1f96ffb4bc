/*
 * Non-instantiable holder for a native method that receives URIs.
 */
package com.teldatra.spark;

import android.net.Uri;

public class UrlParser
{
    private UrlParser()
    {
        throw new IllegalAccessError("URL utility class");
    }

    public native static void receivedUri(Uri uri);
}
