/*
 * Posts form-encoded parameters to a URL with the Apache HTTP client and returns the response body
 * as a string. One DefaultHttpClient lives per helper, so cookies from earlier responses are sent
 * on later posts until clearCookies runs. The current request and response sit in fields, so an
 * instance handles one post at a time; abort called from another thread while postPage blocks in
 * execute interrupts that post. Transport failures and non-200 statuses reach callers as
 * ConnectException.
 */
package com.obrafen.android;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
    private DefaultHttpClient httpClient;
    private HttpResponse response;
    
    private HttpPost httpPost;

    private static final String TAG = "HTTPHelper";
    
    private boolean abort; 
    
    public HttpHelper() {
        httpClient = new DefaultHttpClient();
        response = null;
        httpPost = null;
    }
    
    public void clearCookies() {
        httpClient.getCookieStore().clear();
    }
    
    public void abort() {
        try {
            if (httpClient != null) {
                System.out.println("Abort.");
                httpPost.abort();
                abort = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "HTTPHelp : Abort Exception : " + e );
        }
    }
    
    public String postPage(String url, List<NameValuePair> nameValuePairs) throws ConnectException {
        // RFC 2109 cookie handling is set again on each call, before the request is built.
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
        
        httpPost = new HttpPost(url);
        
        response = null;
        
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e1) {
            Log.e(TAG, "HTTPHelp : UnsupportedEncodingException : " + e1 );
        }
        
        httpPost.setEntity(entity);
        
        try {
            // Both failure types are wrapped in ConnectException with the original exception kept
            // as the cause.
            response = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            Log.d(TAG, "ClientProtocolException");
            throw new ConnectException("Problem communicating with API because of ClientProtocol", e);
        } catch (IOException e) {
            Log.d(TAG, "IOException");
            throw new ConnectException("Problem communicating with API because of Connection", e);
        }
        
        // Only status 200 yields a body; any other code, including other 2xx codes such as 204, is
        // logged and raised as ConnectException.
        switch(response.getStatusLine().getStatusCode()) {
        case 200:
            try {
                // Reads the whole response body into a String.
                return EntityUtils.toString(response.getEntity());
            } catch (ParseException e2) {
                Log.d(TAG, "ParseException");
                throw new ConnectException("Problem communicating with API because of Parsing", e2);
            } catch (IOException e2) {
                Log.d(TAG, "IOException");
                throw new ConnectException("Problem communicating with API because of IO", e2);
            }
        default:
            Log.d(TAG, "status is not 200 but " + response.getStatusLine().getStatusCode());
            throw new ConnectException("Http response status is not 200");
        }
    }
    

    /**
     * Checked exception that callers must handle; the two-argument form keeps the underlying
     * failure as its cause.
     */
    @SuppressWarnings("serial")
    public static class ConnectException extends Exception {
        public ConnectException(String message, Throwable e) {
            super(message, e);
        }
        
        public ConnectException(String message) {
            super(message);
        }
        
    }
}
