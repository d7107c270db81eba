/*
 * Plugs the SDK's DNS service into Volley: every connection Volley opens comes from
 * openResolvedConnection, so enabled hosts reach their resolved address.
 */
package com.mivaria.operate.support.dns;

import com.android.volley.toolbox.HurlStack;
import com.mivaria.operate.support.network.NetworkContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley stack whose connections go through the SDK's DnsService.
 */
public class HttpDnsUrlStack extends HurlStack {

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return (HttpURLConnection) NetworkContext.dnsService().openResolvedConnection(url);
    }
}
