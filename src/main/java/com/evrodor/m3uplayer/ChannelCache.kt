package com.evrodor.m3uplayer

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** The last downloaded channel list, kept as JSON in the app's own files. */
object ChannelCache {

    private const val FILE_NAME = "channels.json"

    fun saveComplete(context: Context, channels: List<StreamItem>) {
        val array = JSONArray()
        for (c in channels) {
            array.put(JSONObject().put("name", c.name).put("url", c.url).put("logo", c.logo).put("groupTitle", c.groupTitle))
        }
        File(context.filesDir, FILE_NAME).writeText(array.toString())
    }

    /** The saved list, or null when nothing was saved. */
    fun load(context: Context): List<StreamItem>? {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) return null
        val array = JSONArray(file.readText())
        return (0 until array.length()).map {
            val o = array.getJSONObject(it)
            StreamItem(o.getString("name"), o.getString("url"), o.getString("logo"), o.getString("groupTitle"))
        }
    }
}
