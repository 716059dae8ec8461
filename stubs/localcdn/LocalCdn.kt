// Stand-in for the app's CDN hosts (*.example): serves stubs/cdn/<host>/<path> on 127.0.0.1 and routes their https URLs there.
package localcdn

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import java.util.concurrent.Executors

/**
 * Call [start] before the app's first https request (tests, the start class). State lives in the System
 * properties, so the classes loaded again by Robolectric's sandbox share the one server.
 */
object LocalCdn {
    private const val PORT = "localcdn.port"

    /** Starts the server and installs the https handler, both once per JVM; returns the port. */
    @JvmStatic
    fun start(): Int = synchronized(System.getProperties()) {
        System.getProperty(PORT)?.toInt() ?: serve()
    }

    private fun serve(): Int {
        val root = File(System.getProperty("cdn.root") ?: "stubs/cdn").absoluteFile
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        // The dispatcher thread inherits daemon status from the thread that starts it.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        val port = server.address.port
        System.setProperty(PORT, port.toString())
        try {
            URL.setURLStreamHandlerFactory(HttpsFactory(URL("https://localhost/")))
        } catch (e: Error) {
            // Another factory is already installed: *.example hosts stay unreachable.
        }
        return port
    }

    /** [jdkHttps] was made before the factory, so it keeps the JDK's own https handler. */
    private class HttpsFactory(private val jdkHttps: URL) : URLStreamHandlerFactory {
        override fun createURLStreamHandler(protocol: String): URLStreamHandler? =
            if (protocol == "https") Handler() else null

        private inner class Handler : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection = openConnection(u, null)

            override fun openConnection(u: URL, p: Proxy?): URLConnection {
                if (!u.host.endsWith(".example")) {
                    val url = URL(jdkHttps, u.toExternalForm())
                    return if (p == null) url.openConnection() else url.openConnection(p)
                }
                val query = if (u.query == null) "" else "?" + u.query
                val local = InetAddress.getLoopbackAddress().hostAddress + ":" + System.getProperty(PORT)
                return URL("http://$local/${u.host}${u.path}$query")
                    .openConnection(Proxy.NO_PROXY)
            }
        }
    }
}
