// Stand-in for the app's notification back end, not part of this project. On loopback it serves
// each device's notifications from a JSON file ({"<imei>": [{"title", "message"}]}): GET ?imei=..
// answers {"status":true,"total":<unread>}; with list=true, {"status":true,"data":[..]}, marking them read.
package com.lanroro.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class NotificationServer(dataFile: File, port: Int) {
    private val devices = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        // One request at a time: the server has no executor of its own.
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val items = devices.getAsJsonArray(query["imei"]) ?: JsonArray()
            val reply = JsonObject()
            reply.addProperty("status", true)
            if (query["list"] != "true") reply.addProperty("total", items.count { !it.asJsonObject.has("read") })
            else {
                reply.add("data", items.deepCopy())
                items.forEach { it.asJsonObject.addProperty("read", true) }
            }
            val body = reply.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
