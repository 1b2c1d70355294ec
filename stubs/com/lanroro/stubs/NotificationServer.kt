// Stand-in for the app's notification back end: on loopback, GET ?imei=.. answers the device's unread total
// from a JSON file ({"<imei>": [{"title", "message"}]}); with list=true, the list, then marked read.
package com.lanroro.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class NotificationServer(dataFile: File, port: Int) {
    private val devices = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val items = devices.getAsJsonArray(query["imei"]) ?: JsonArray()
            val body = (if (query["list"] != "true") """{"status":true,"total":${items.count { !it.asJsonObject.has("read") }}}"""
            else """{"status":true,"data":$items}""".also { items.forEach { it.asJsonObject.addProperty("read", true) } }).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
