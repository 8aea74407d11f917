/*
 * Stand-in for the app's API server and its media origin, listening on 127.0.0.1 only.
 *
 * GET /downloads/{uuid}/source with "Authorization: Bearer <token>" answers
 * {"data": {"url": <signed URL of the title's file on this server>, "server_time": <epoch seconds>}};
 * a wrong or missing token gets 401, a uuid with no file 404. The signed URL serves the file, with
 * byte ranges, while its signature and expiry hold (403 otherwise). A title is the file of the
 * folder given at start whose name, less its extension, is the uuid.
 *
 * Start: java -cp <class path> standin.api.ApiServerKt <port> <folder> <token>
 */
package standin.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Answers two GET routes on the loopback address through serve, which turns other methods away
 * with 405 and closes the exchange in a finally block. source checks the bearer token and hands
 * out a media URL whose expiry and HMAC-SHA256 signature over "uuid:expires" come from a random
 * secret made for each instance. media recomputes that signature before it streams the file, whole
 * or as one byte range. So a URL stops verifying once the server is made anew, for example after a
 * restart.
 */
class ApiServer(port: Int, private val folder: File, private val token: String, private val urlLifetimeSeconds: Long = 3600) {
  private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  val baseUrl: String
    get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/downloads/") { serve(it, ::source) }
    server.createContext("/media/") { serve(it, ::media) }
    server.executor = Executors.newCachedThreadPool()
  }

  fun start() = apply { server.start() }

  fun stop() = server.stop(0)

  private fun source(exchange: HttpExchange) {
    val uuid = Regex("/downloads/([^/]+)/source").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
    when {
      exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> exchange.sendResponseHeaders(401, -1)
      uuid == null || fileOf(uuid) == null -> exchange.sendResponseHeaders(404, -1)
      else -> {
        val now = System.currentTimeMillis() / 1000
        val expires = now + urlLifetimeSeconds
        val url = "$baseUrl/media/$uuid?expires=$expires&sig=${signature(uuid, expires)}"
        val body = """{"data":{"url":"$url","server_time":$now}}""".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
      }
    }
  }

  private fun media(exchange: HttpExchange) {
    val uuid = exchange.requestURI.path.removePrefix("/media/")
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
      URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    val expires = query["expires"]?.toLongOrNull()
    val signed = expires != null && MessageDigest.isEqual(
      signature(uuid, expires).toByteArray(), query["sig"].orEmpty().toByteArray(),
    )
    val file = fileOf(uuid)
    if (!signed || expires!! < System.currentTimeMillis() / 1000) return exchange.sendResponseHeaders(403, -1)
    if (file == null) return exchange.sendResponseHeaders(404, -1)

    val length = file.length()
    val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
    var first = 0L
    var last = length - 1
    if (range != null) {
      val (from, to) = range.destructured
      if (from.isEmpty()) {
        first = maxOf(0L, length - (to.toLongOrNull() ?: 0L))
      } else {
        first = from.toLong()
        last = minOf(last, to.toLongOrNull() ?: last)
      }
      if (first >= length || first > last) {
        exchange.responseHeaders.add("Content-Range", "bytes */$length")
        return exchange.sendResponseHeaders(416, -1)
      }
      exchange.responseHeaders.add("Content-Range", "bytes $first-$last/$length")
    }
    exchange.responseHeaders.add("Accept-Ranges", "bytes")
    exchange.responseHeaders.add("Content-Type", "application/octet-stream")
    val count = last - first + 1
    exchange.sendResponseHeaders(if (range != null) 206 else 200, if (count == 0L) -1 else count)
    RandomAccessFile(file, "r").use { input ->
      input.seek(first)
      val buffer = ByteArray(64 * 1024)
      var left = count
      while (left > 0) {
        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
        if (read < 0) break
        exchange.responseBody.write(buffer, 0, read)
        left -= read
      }
    }
  }

  private fun serve(exchange: HttpExchange, handler: (HttpExchange) -> Unit) {
    try {
      if (exchange.requestMethod == "GET") handler(exchange) else exchange.sendResponseHeaders(405, -1)
    } catch (_: java.io.IOException) {
      // The client went away mid-answer.
    } finally {
      exchange.close()
    }
  }

  private fun fileOf(uuid: String): File? = folder.listFiles()?.firstOrNull { it.isFile && it.nameWithoutExtension == uuid }

  private fun signature(uuid: String, expires: Long): String {
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
    return mac.doFinal("$uuid:$expires".toByteArray()).joinToString("") { "%02x".format(it) }
  }
}

fun main(args: Array<String>) {
  require(args.size == 3) { "Usage: ApiServerKt <port> <folder> <token>" }
  val server = ApiServer(args[0].toInt(), File(args[1]), args[2]).start()
  println("API server stand-in on ${server.baseUrl}, titles from ${File(args[1]).absolutePath}")
}
