/*
 * Runs an in-process HTTP server on a free local port and sets the JVM's HTTP proxy properties to
 * it. Plain-HTTP requests to any host then land here with their Host header intact. Each request
 * is answered by host plus path first, then by path alone, and is recorded once its answer is
 * written. idleUntil pumps the main looper until a condition holds.
 */
package com.fenrofen.app

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A local server reached through the JVM's proxy settings: answers "host/path" or "/path" as set, else 404. */
class TestBackend : AutoCloseable {
    class Request(val host: String, val path: String, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val host = exchange.requestHeaders.getFirst("Host")
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().decodeToString()
            // Example: a request to a.example for /api/x looks up "a.example/api/x", then
            // "/api/x", and otherwise gets a 404 with an empty body.
            val (status, text) = answers["$host$path"] ?: answers[path] ?: (404 to "")
            val bytes = text.toByteArray()
            // A length of -1 tells HttpServer that no body follows; otherwise the exact byte count
            // is sent.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            // Recorded after the answer is sent, so a request the test sees has already been
            // answered.
            requests += Request(host, path, body)
        }
        server.start()
        /**
         * These properties apply only to http URLs, so https requests do not reach this server.
         */
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "${server.address.port}")
    }

    /**
     * A later answer for the same key replaces the earlier one, which lets a test change an answer
     * between calls.
     */
    fun answer(path: String, body: String, status: Int = 200) = answers.put(path, status to body)

    fun requestsTo(path: String) = requests.filter { it.path == path }

    override fun close() = server.stop(0)
}

/**
 * Polls for up to ten seconds. Each turn runs queued main-looper tasks so that Dispatchers.Main
 * coroutines make progress, then sleeps 20 ms so that background work can finish. It fails the
 * test on timeout. A final idle runs anything the completed work posted.
 */
fun idleUntil(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
