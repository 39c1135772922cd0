package com.evrodor.m3uplayer

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The app's own server. Its address is the JVM system property m3uplayer.server, read here only.
 */
object ServerApi {

    val baseUrl: String
        get() = System.getProperty("m3uplayer.server", "http://203.0.113.10:5000")

    /** Posts the body as JSON to /api/[path] and returns the JSON answer. Any failure throws. */
    fun post(path: String, body: JSONObject): JSONObject {
        val con = URL("$baseUrl/api/$path").openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.setRequestProperty("Content-Type", "application/json")
        con.connectTimeout = 10_000
        con.readTimeout = 15_000
        con.doOutput = true
        con.outputStream.write(body.toString().toByteArray())
        val answer = con.inputStream.bufferedReader().use { it.readText() }
        con.disconnect()
        return JSONObject(answer)
    }
}
