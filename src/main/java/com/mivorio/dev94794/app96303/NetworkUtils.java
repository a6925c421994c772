package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class NetworkUtils
{
    /**
     * Resolve a String to a URL.
     *
     * @param urlStr A URL-compatible string which may be absolute or relative.
     * @param baseUrl The base URL used to resolve relative addresses.
     * @return The resolved URL value or an empty string if the URL was not valid.
     */
    public static String resolveUrl(String urlStr, String baseUrl)
    {
        String resolvedUrl = "";
        if (null != urlStr)
        {
            // Absolute http, https and rtsp addresses (any case) are returned unchanged and are
            // not validated further. A null urlStr returns "".
            if ((urlStr.length() > 4 && "http:".equalsIgnoreCase(urlStr.substring(0, 5)))
                    || (urlStr.length() > 5 && "https:".equalsIgnoreCase(urlStr.substring(0, 6)))
                    || (urlStr.length() > 4 && "rtsp:".equalsIgnoreCase(urlStr.substring(0, 5)))
               )
            {
                resolvedUrl = urlStr;

            }
            else
            {
                // Resolve a relative address against the base URL.
                try
                {
                    URI base = new URI(baseUrl);
                    URI uri = base.resolve(new URI(urlStr));
                    if (null != uri)
                        resolvedUrl = uri.toString();
                    if (!URLUtil.isValidUrl(resolvedUrl))
                        resolvedUrl = "";
                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return resolvedUrl;
    }

    /**
     * Returns true if the active network is connected, unless it is a non-roaming WiFi or Ethernet network.
     * Does not verify connection to a server using this network.
     */
    public static boolean isMobileOrRoamingConnected(Context context)
    {
        // Returns false with no active network and for non-roaming WiFi or Ethernet. Any other
        // connected network, including roaming WiFi, returns true. This needs the
        // ACCESS_NETWORK_STATE permission.
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);

        boolean isUnroamedWifiOrEthernet = activeNetwork != null && activeNetwork.isRoaming() == false
                && (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET || activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);

        if (!isUnroamedWifiOrEthernet)
        {
            NetworkInfo currentNetwork = getActiveNetworkInfo(context);
            if (currentNetwork != null && currentNetwork.isConnected())
                return true;
        }

        return false;
    }

    /**
     * Returns true if a connection can be made to the specified URL.
     * @param urlString A valid URI pointing to a media stream.
     */
    public static boolean isUrlReachable(String urlString)
    {
        boolean isReachable = false;
        // A null or empty string returns false without opening a connection.
        if (null != urlString && urlString.length() > 0)
        {
            try
            {
                // This blocks on the network, so call it off the main thread. HEAD avoids
                // downloading a body. Only 200 counts, so a redirect or 204 reports unreachable,
                // and caught exceptions also give false.
                URL url = new URI(urlString).toURL();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try
                {
                    conn.setRequestMethod("HEAD");
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK)
                        isReachable = true;
                }
                finally
                {
                    // Runs even when getResponseCode throws.
                    conn.disconnect();
                }
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return isReachable;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
