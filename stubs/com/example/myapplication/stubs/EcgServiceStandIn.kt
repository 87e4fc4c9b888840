/*
 * Stand-in for the ECG upload service: a small HTTP server on 127.0.0.1 that takes
 * POST /ecgreadings with the JSON body ServerStorageManager builds
 * ({"id", "readings": [{"t", "v", "s"}], "channels"}), parses it, keeps the readings per device id
 * and answers 200; a body it cannot parse gets 400.
 */
package com.example.myapplication.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class EcgServiceStandIn {
    data class Reading(val timestamp: Long, val value: Double, val subset: Int)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val readings = ConcurrentHashMap<String, CopyOnWriteArrayList<Reading>>()
    private val channels = ConcurrentHashMap<String, Int>()

    val url get() = "http://127.0.0.1:${server.address.port}/ecgreadings"

    init {
        server.createContext("/ecgreadings") { exchange ->
            val status = if ("POST" != exchange.requestMethod) 405 else try {
                keep(JSONObject(exchange.requestBody.readBytes().decodeToString()))
                200
            } catch (e: JSONException) {
                400
            }
            val answer = (if (200 == status) "{\"status\":\"ok\"}" else "{\"status\":\"rejected\"}").toByteArray()
            exchange.sendResponseHeaders(status, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    private fun keep(body: JSONObject) {
        val id = body.getString("id")
        val sent = body.getJSONArray("readings")
        val parsed = (0 until sent.length()).map { sent.getJSONObject(it) }
            .map { Reading(it.getLong("t"), it.getDouble("v"), it.getInt("s")) }
        channels[id] = body.getInt("channels")
        readings.getOrPut(id) { CopyOnWriteArrayList() }.addAll(parsed)
    }

    fun readings(deviceId: String): List<Reading> = readings[deviceId] ?: emptyList()

    fun channels(deviceId: String): Int? = channels[deviceId]

    fun stop() = server.stop(0)
}
