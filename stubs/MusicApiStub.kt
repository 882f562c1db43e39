// Stand-in for the music API whose address the user types in Settings ("自定义接口"), as
// data/network/OnlineMusicApi and OnlineLyricApi call it. It serves the small catalogue in
// stubs/catalogue.json and the files in stubs/music/ on its own port of 127.0.0.1:
//   GET /api?word=&page=&num=   search (song, singer or album contains the word), paged
//   GET /api?id=&quality=       one song's detail with the url and size of its audio file
//   GET /api/lyric?id=          the song's lrc
//   GET /files/<name>           the audio and cover files (Range requests answered with 206)
// Replies carry code 200, or 404 for an unknown id and 500 "没有更多数据" for an empty page.
package stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object MusicApiStub {
    data class Entry(
        val id: Long, val mid: String, val song: String, val singer: String, val album: String,
        val interval: String, val time: String, val cover: String, val audio: String, val lyric: String
    )

    private val dir = File("stubs")
    private val gson = Gson()
    val catalogue: List<Entry> = gson.fromJson(
        File(dir, "catalogue.json").readText(), object : TypeToken<List<Entry>>() {}.type
    )

    /** Paths and queries of the requests served, oldest first. */
    val requests = CopyOnWriteArrayList<String>()
    /** Bytes of a file sent per 100 ms (0 = all at once): lets a download stay running a while. */
    @Volatile var pace = 0
    /** While true, file requests are answered with 503, as a server that fails mid-way. */
    @Volatile var failFiles = false

    private var server: HttpServer? = null

    /** Starts the stand-in once per class loader and returns its base URL, e.g. http://127.0.0.1:PORT/api. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api") { ex -> answer(ex) { api(ex) } }
            createContext("/files/") { ex -> answer(ex) { file(ex) } }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "music-api-stub").apply { isDaemon = true } }
            start()
        }.also { server = it }
        return "http://127.0.0.1:${running.address.port}/api"
    }

    private val root get() = "http://127.0.0.1:${server!!.address.port}"

    private fun answer(ex: HttpExchange, body: () -> Unit) {
        requests += ex.requestURI.toString()
        try { body() } catch (e: Exception) { e.printStackTrace() } finally { ex.close() }
    }

    private fun api(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val reply: Map<String, Any?> = when {
            ex.requestURI.path.endsWith("/lyric") -> byId(q["id"]) { e ->
                mapOf("code" to 200, "message" to "", "data" to mapOf("lrc" to File(dir, "music/${e.lyric}").readText()))
            }
            q.containsKey("word") -> {
                val page = q["page"]?.toIntOrNull() ?: 1
                val num = q["num"]?.toIntOrNull() ?: 10
                val word = q["word"]!!.trim()
                val hits = catalogue.filter { word.isNotEmpty() && listOf(it.song, it.singer, it.album).any { f -> word in f } }
                    .drop((page - 1) * num).take(num)
                if (hits.isEmpty()) mapOf("code" to 500, "message" to "没有更多数据", "data" to emptyList<Any>())
                else mapOf("code" to 200, "message" to "成功", "data" to hits.map { song(it) })
            }
            else -> byId(q["id"]) { e ->
                val audio = File(dir, "music/${e.audio}")
                val data = song(e) + mapOf(
                    "url" to "$root/files/${e.audio}", "link" to "$root/files/${e.audio}",
                    "size" to String.format(Locale.ROOT, "%.4fMB", audio.length() / 1048576.0),
                    "kbps" to "${audio.length() * 8 / 1000 / seconds(e.interval)}kbps", "quality" to "q${q["quality"]}"
                )
                mapOf("code" to 200, "message" to "", "data" to data, "time" to "", "pid" to 0, "tips" to "")
            }
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).toByteArray())
    }

    private fun byId(id: String?, reply: (Entry) -> Map<String, Any?>): Map<String, Any?> =
        catalogue.firstOrNull { it.id.toString() == id }?.let(reply)
            ?: mapOf("code" to 404, "message" to "歌曲不存在: $id", "data" to null)

    private fun song(e: Entry) = mapOf(
        "id" to e.id, "mid" to e.mid, "song" to e.song, "singer" to e.singer, "album" to e.album,
        "singer_list" to listOf(mapOf("id" to e.id, "mid" to e.mid, "name" to e.singer)),
        "cover" to "$root/files/${e.cover}", "time" to e.time, "interval" to e.interval, "pay" to "", "type" to 0
    )

    private fun seconds(interval: String) =
        interval.split(":").let { it[0].toLong() * 60 + it[1].toLong() }.coerceAtLeast(1)

    private fun file(ex: HttpExchange) {
        val f = File(dir, "music/" + ex.requestURI.path.removePrefix("/files/"))
        if (failFiles || !f.isFile || f.parentFile.name != "music") {
            return send(ex, if (failFiles) 503 else 404, "text/plain", "unavailable".toByteArray())
        }
        val bytes = f.readBytes()
        val type = if (f.extension == "jpg") "image/jpeg" else "audio/mpeg"
        val range = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        if (range == null) return send(ex, 200, type, bytes)
        val from = range.groupValues[1].toInt().coerceAtMost(bytes.size)
        val to = range.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        send(ex, 206, type, bytes.copyOfRange(from, to + 1))
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { out ->
            val step = if (pace > 0 && type.startsWith("audio")) pace else body.size.coerceAtLeast(1)
            for (at in body.indices step step) {
                out.write(body, at, minOf(step, body.size - at))
                out.flush()
                if (step < body.size) Thread.sleep(100)
            }
        }
    }
}
