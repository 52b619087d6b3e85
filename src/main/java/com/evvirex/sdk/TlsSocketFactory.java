/*
 * Wraps the platform's default TLS socket factory and replaces the enabled protocol list with TLS
 * 1.1 and 1.2 on every socket it creates, while cipher suite queries pass straight through. Each
 * createSocket overload delegates to the same platform factory and then runs the result through
 * enableTls.
 */
package com.evvirex.sdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory of the gateway's HTTPS connections below API 21: sockets from the platform's
 * TLS context, with TLS 1.1 and 1.2 enabled, which those versions leave off.
 */
public final class TlsSocketFactory extends SSLSocketFactory {
    /**
     * setEnabledProtocols replaces the whole list, so older protocols such as TLS 1.0 are switched
     * off on these sockets, and a peer that offers only those cannot complete the handshake.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory platformFactory;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform's
        // default ones.
        context.init(null, null, null);
        platformFactory = context.getSocketFactory();
    }

    private static Socket enableTls(Socket socket) {
        // A socket that is not an SSLSocket is returned untouched.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return platformFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return platformFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose tells whether closing the TLS
        // socket also closes that one.
        return enableTls(platformFactory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(platformFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(platformFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(platformFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(platformFactory.createSocket(address, port, localAddress, localPort));
    }
}
