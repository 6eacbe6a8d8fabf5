/*
 * Stands in for the TLS and port of the Dropbox hosts: the SDK always builds https://<host>/...
 * addresses without a port, and the local server (LocalDropboxServer) speaks plain HTTP on
 * 127.0.0.1:<port>, so requests go out as http://<host:port>/... Used by CloudClient only when the
 * "dropbox.host" property names the local server.
 */
package com.obralix.localdropbox;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;

public class LocalHttpRequestor extends HttpRequestor {
    private final HttpRequestor http = StandardHttpRequestor.INSTANCE;
    private final String address;

    public LocalHttpRequestor(String address) {
        this.address = address;
    }

    private String plain(String url) {
        return url.replaceFirst("^https://[^/]+", "http://" + address);
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return http.doGet(plain(url), headers);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
        return http.startPost(plain(url), headers);
    }

    @Override
    public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
        return http.startPostInStreamingMode(plain(url), headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        return http.startPut(plain(url), headers);
    }
}
