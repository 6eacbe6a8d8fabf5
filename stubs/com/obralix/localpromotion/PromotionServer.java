// Stands in for the maker's promotion server, which request.CleanerLauncher asks which cleaner
// app to offer (/cleaner) and where "more apps" leads (/moreapp). A plain local answer on
// 127.0.0.1; start() puts its address in the "promotion.host" property the app reads.
package com.obralix.localpromotion;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

public class PromotionServer extends NanoHTTPD {

    public PromotionServer() {
        super("127.0.0.1", 0);
    }

    public static PromotionServer startLocal() throws IOException {
        PromotionServer server = new PromotionServer();
        server.start(SOCKET_READ_TIMEOUT, true);
        System.setProperty("promotion.host", "127.0.0.1:" + server.getListeningPort());
        return server;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if ("/cleaner".equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"cleaner\":\"com.example.cleaner\"}");
        }
        if ("/moreapp".equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"moreapp\":\"developer?id=Example+Apps\"}");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
