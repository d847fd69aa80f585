package com.wellato.fabric.containers.util;

import java.net.URL;
import java.security.KeyStore;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;

public class RestClient {

    public int post(String url, String jsonPayload) {
        HttpPost postMethod = new HttpPost(url);
        postMethod.setEntity(new StringEntity(jsonPayload, ContentType.APPLICATION_JSON));
        return executeMethod(postMethod, RequestConfig.DEFAULT, url);
    }

    /**
     * @param method - The request constructed using GET or POST
     * @param requestConfig - config object for the request
     * @param urlString
     * @return-response code of rest call
     */
    public int executeMethod(HttpRequestBase method, RequestConfig requestConfig, String urlString) {

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse httpResponse = null;
        try {
            httpClient = this.getCloseableHttpClient(requestConfig, urlString);
            method.addHeader("Authorization", UUID.randomUUID().toString());
            httpResponse = httpClient.execute(method);
            return httpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            return HttpStatus.SC_INTERNAL_SERVER_ERROR;
        } finally {
            CloseableHelper.safeClose(httpResponse);
            CloseableHelper.safeClose(httpClient);
        }
    }
    
    protected HttpClientBuilder getHttpClientBuilder(RequestConfig requestConfig) {
        return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig);
    }

    /**
     * Constructs the <code> CloseableHttpClient </code> Using the URL provided on which the request is made 
     * @param requestConfig - config object for the request
     * @param urlString
     */
    private CloseableHttpClient getCloseableHttpClient(RequestConfig requestConfig, String urlString) throws Exception {
        URL url = new URL(urlString);
        return "https".equalsIgnoreCase(url.getProtocol())
                ? this.getCloseableHttpClientForHttps(requestConfig) : this.getHttpClientBuilder(requestConfig).build();
    }


    /**
     * Configures the SSL factory with a context which trusts the JVM's trust store (javax.net.ssl.trustStore)
     * @param requestConfig - config object for the request
     */
    private CloseableHttpClient getCloseableHttpClientForHttps(RequestConfig requestConfig) throws Exception {
        SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
        sslContextBuilder.loadTrustMaterial((KeyStore) null, null);
        SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContextBuilder.build());
        return this.getHttpClientBuilder(requestConfig).setSSLSocketFactory(sslConnectionSocketFactory).build();
    }
}
