/*
 * Stand-in for the outside servers that the app calls and that can't be reached here: the
 * playlist host (iptv-org.github.io), the guide host (epgshare01.online), the update host
 * (updates.example) and the channels' stream host (streams.example). One JDK HttpServer on
 * 127.0.0.1 at a free port serves what those hosts serve, made from its own small data, and
 * records each request. install() routes every non-loopback http(s) URL of this JVM to it, so the
 * app's addresses stay as they are.
 */
package com.example.tvmate.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.sin

class StandInServer : AutoCloseable {

    /** One request as the server saw it; header names are looked up ignoring case. */
    class Request(val path: String, val headers: Map<String, String>)

    val requests = CopyOnWriteArrayList<Request>()

    /** While true, every request is answered with 500. */
    @Volatile var failing = false

    /** The update manifest served at .../update.json. */
    @Volatile var updateManifest = manifest(versionCode = 2)

    val apkBytes: ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("AndroidManifest.xml"))
            it.write("TVMate 1.2 stand-in package".toByteArray())
        }
    }.toByteArray()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    val port: Int get() = server.address.port

    init {
        install()
        System.setProperty(PORT_PROPERTY, port.toString())
    }

    fun manifest(versionCode: Int, notes: String = "Faster channel switching") =
        """{"versionCode": $versionCode, "versionName": "1.$versionCode", """ +
            """"apkUrl": "https://updates.example/tvapp/tvmate-1.$versionCode.apk", "releaseNotes": "$notes"}"""

    /** The requests whose path ends with [suffix]. */
    fun requestsTo(suffix: String) = requests.filter { it.path.endsWith(suffix) }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        exchange.requestHeaders.forEach { (name, values) -> headers[name] = values.joinToString(",") }
        val path = exchange.requestURI.path
        requests += Request(path, headers)
        if (failing) return exchange.reply(500, "stand-in told to fail".toByteArray())
        val segments = path.split('/')
        val host = segments[1]
        val body: ByteArray? = when {
            host == "iptv-org.github.io" && path.endsWith(".m3u") ->
                playlist(segments.last().removeSuffix(".m3u")).toByteArray()
            host == "epgshare01.online" && path.endsWith(".xml.gz") ->
                Regex("epg_ripper_([A-Za-z]+)").find(path)?.let { gzip(guide(it.groupValues[1])) }
            host == "updates.example" && path.endsWith("update.json") -> updateManifest.toByteArray()
            host == "updates.example" && path.endsWith(".apk") -> apkBytes
            host == "streams.example" && segments.size == 4 &&
                channels(segments[2]).any { it.playable && segments[3] == "${it.slug}.wav" } -> wav()
            else -> null
        }
        if (body == null) exchange.reply(404, "not found".toByteArray()) else exchange.reply(200, body)
    }

    private fun HttpExchange.reply(status: Int, body: ByteArray) {
        sendResponseHeaders(status, body.size.toLong())
        responseBody.write(body)
    }

    private class StandInChannel(
        val slug: String, val id: String, val name: String, val group: String,
        val extra: String = "", val playable: Boolean = true,
    )

    private fun channels(country: String): List<StandInChannel> {
        val code = country.uppercase(Locale.ROOT)
        val lower = country.lowercase(Locale.ROOT)
        return listOf(
            StandInChannel("news", "News$code.$lower@SD", "$code News 24", "News"),
            StandInChannel(
                "sport", "Sport$code.$lower", "$code Sport", "Sports",
                """ http-user-agent="StandInPlayer/2.0" http-referrer="https://sport.example/""""
            ),
            StandInChannel("movies", "", "$code Movies [Geo-blocked]", "Movies", playable = false),
        )
    }

    private fun playlist(country: String) = buildString {
        append("#EXTM3U\n")
        channels(country).forEach {
            val id = if (it.id.isEmpty()) "" else """tvg-id="${it.id}" """
            append("""#EXTINF:-1 ${id}tvg-logo="https://logos.example/${it.slug}.png" """)
            append("""group-title="${it.group}"${it.extra},${it.name}""").append('\n')
            append("https://streams.example/${country.lowercase(Locale.ROOT)}/${it.slug}.wav\n")
        }
    }

    /** XMLTV around the current time: for each channel one programme before, one now, one next. */
    private fun guide(country: String): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val hour = 3_600_000L
        val now = System.currentTimeMillis()
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
            channels(country).filter { it.id.isNotEmpty() }.forEach { channel ->
                val epgId = channel.id.substringBefore('@')
                append("""<channel id="$epgId"><display-name>${channel.name}</display-name></channel>""").append('\n')
                listOf("Earlier" to now - 2 * hour, "Live" to now - hour / 2, "Later" to now + hour / 2)
                    .forEach { (part, start) ->
                        append("""<programme start="${format.format(Date(start))}" stop="${format.format(Date(start + hour))}" channel="$epgId">""")
                        append("<title>${channel.group} $part</title><desc>${channel.name}: ${channel.group.lowercase()} ${part.lowercase()}</desc></programme>\n")
                    }
            }
            append("</tv>\n")
        }
    }

    private fun gzip(text: String) =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()

    /** One second of a 440 Hz tone, 8 kHz mono 16-bit PCM in a WAV file. */
    private fun wav(): ByteArray {
        val samples = 8000
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { buffer.putShort((sin(2 * Math.PI * 440 * it / 8000) * 8000).toInt().toShort()) }
        return buffer.array()
    }

    companion object {
        private const val PORT_PROPERTY = "standin.port"
        private const val INSTALLED_PROPERTY = "standin.installed"

        /**
         * Sends every non-loopback http and https URL of this JVM to http://127.0.0.1:port/host/path.
         * The factory can be set once per JVM, and each Robolectric sandbox loads this class anew,
         * so a system property guards it and the port is read per connection.
         */
        fun install() {
            if (System.getProperty(INSTALLED_PROPERTY) != null) return
            // Made before the factory is set, so the JDK's own handler serves it and the URLs made
            // from it.
            val base = URL("http://127.0.0.1/")
            val handler = object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    if (url.host == "127.0.0.1" || url.host == "localhost") return URL(base, url.toString()).openConnection()
                    val port = System.getProperty(PORT_PROPERTY)
                    return URL(base, "http://127.0.0.1:$port/${url.host}${url.file}").openConnection()
                }
            }
            try {
                URL.setURLStreamHandlerFactory { protocol -> handler.takeIf { protocol == "http" || protocol == "https" } }
            } catch (e: Error) {
                // Already set by an earlier class loader of this JVM.
            }
            System.setProperty(INSTALLED_PROPERTY, "true")
        }
    }
}
