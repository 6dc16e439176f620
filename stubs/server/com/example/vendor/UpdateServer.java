/*
 * Stand-in for the vendor's update server (http://update.vendor.example/Epayment/...), which can't
 * be reached here. It is not the vendor's code: Jetty serves the files of a folder, with Range
 * support, on 127.0.0.1; the app reaches it as its HTTP proxy (http.proxyHost, http.proxyPort).
 */
package com.example.vendor;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public class UpdateServer {
    private final Server mServer = new Server(new InetSocketAddress("127.0.0.1", 0));

    /** Serves the folder root (holding Epayment/...) and points this JVM's HTTP proxy at it. */
    public UpdateServer(File root) throws Exception {
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(files).newResource(root.toPath()));
        mServer.setHandler(files);
        mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(((ServerConnector) mServer.getConnectors()[0]).getLocalPort()));
    }

    public void stop() throws Exception {
        mServer.stop();
    }
}
