/*
 * Wraps the platform's default TLS socket factory. Every createSocket overload delegates to it and
 * then sets the socket's enabled protocols before returning it. The cipher-suite queries pass
 * straight through.
 */
package com.brarelia.newsappcommon.network

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Turns on TLS 1.1 and 1.2 on the sockets of devices below Lollipop, where they are off.
 */
class TLSSocketFactory : SSLSocketFactory() {

    /**
     * init(null, null, null) uses the default key managers, trust managers and random source, so
     * certificate checking stays the platform's own.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    /**
     * A socket that is not an SSLSocket is returned unchanged. For an SSLSocket the array replaces
     * the enabled protocols rather than adding to them, so only these two stay on.
     */
    private fun Socket.enableTls(): Socket = apply {
        (this as? SSLSocket)?.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * This layered form wraps the already connected socket s; autoClose decides whether closing
     * the result also closes s.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
            delegate.createSocket(s, host, port, autoClose).enableTls()

    override fun createSocket(host: String, port: Int): Socket = delegate.createSocket(host, port).enableTls()

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            delegate.createSocket(host, port, localHost, localPort).enableTls()

    override fun createSocket(host: InetAddress, port: Int): Socket = delegate.createSocket(host, port).enableTls()

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            delegate.createSocket(address, port, localAddress, localPort).enableTls()
}
