/*
 * Supplies the search URL for a PirateBaySearch2-based search, plus a builder that picks its base
 * URL. buildSearchUrl appends the encoded query and a fixed path for file types 1 to 4.
 */
package app.torrent.piratebay;

import android.net.Uri;
import android.text.TextUtils;

import config.AppComponent;

import tormelin.torrdroid.ListItem;

import java.io.IOException;

public final class PirateBaySearch extends PirateBaySearch2
{
    public PirateBaySearch(Builder builder)
    {
        super(builder);
    }

    @Override
    public final String buildSearchUrl(String query) throws IOException
    {
        // Example: "avatar 2009" with category 2 gives baseUrl + "avatar%202009/0/99/0".
        String encodedQuery = baseUrl + Uri.encode(query);
        return switch (category)
        {
            case 1 -> encodedQuery + "/0/99/100";
            case 2 -> encodedQuery + "/0/99/0";
            case 3 -> encodedQuery + "/0/99/601,602";
            case 4 -> encodedQuery + "/0/99/300,400";
            // Any other code throws IllegalArgumentException, not the declared IOException.
            default -> throw new IllegalArgumentException("Invalid file type");
        };
    }

    public final static class Builder extends PirateBaySearch2.Builder
    {
        public Builder(ListItem request, String[] badWords, Listener resultSink)
        {
            super(request, badWords, resultSink);
        }

        @Override
        public final PirateBaySearch build()
        {
            // Uses the caller's url first, then the remote config value "PirateProxyUrl", then the
            // built-in default.
            if (TextUtils.isEmpty(url))
            {
                String proxyUrl = AppComponent.instance.config.getString("PirateProxyUrl");
                if (TextUtils.isEmpty(proxyUrl))
                {
                    proxyUrl = "https://thepiratebay.vip/search/";
                }
                url = proxyUrl;
            }
            return new PirateBaySearch(this);
        }
    }
}
