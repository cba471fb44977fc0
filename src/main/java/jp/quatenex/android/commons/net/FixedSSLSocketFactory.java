/*
 * Opens TLS sockets from the platform's default SSL socket factory and checks, after each
 * handshake, that the peer certificate matches the host asked for, using the platform's default
 * HTTPS hostname verifier. Both connectSocket, for a fresh connection, and the layered
 * createSocket, over an existing socket, go through verify, which closes the socket and throws
 * SSLException on a mismatch, so neither returns a socket that failed the check.
 */
package jp.quatenex.android.commons.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of HttpClientHelper: TLS sockets of the platform's default trust, whose
 * peer certificate must match the host name connected to.
 */
@SuppressWarnings("deprecation")
public class FixedSSLSocketFactory implements LayeredSocketFactory {

    private final javax.net.ssl.SSLSocketFactory factory =
            (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();

    private final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        final Socket socket = (sock != null) ? sock : createSocket();
        if (localAddress != null || localPort > 0) {
            // A null address binds the wildcard address, and a negative port becomes 0, an
            // ephemeral port; e.g. localPort -1 binds port 0.
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // Set before connect, so the read timeout also bounds the handshake that verify starts.
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        verify((SSLSocket) socket, host);
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        final SSLSocket ssl = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
        verify(ssl, host);
        return ssl;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    private void verify(SSLSocket socket, String host) throws IOException {
        // An explicit handshake makes a failed handshake throw here, rather than leave getSession
        // an invalid session to check.
        socket.startHandshake();
        if (!hostnameVerifier.verify(host, socket.getSession())) {
            socket.close();
            throw new SSLException("hostname in certificate didn't match: <" + host + ">");
        }
    }
}
