package com.evrodor.m3uplayer

object M3UParser {

    private val attribute = Regex("""([\w-]+)="([^"]*)"""")

    /**
     * Reads each #EXTINF line and the URL line after it; other lines are skipped. A name that comes
     * again adds its URL to the first item's url after a '|', as a fallback link.
     */
    fun parse(content: String): List<StreamItem> {
        val items = mutableListOf<StreamItem>()
        val byName = mutableMapOf<String, StreamItem>()
        var pending: StreamItem? = null

        for (raw in content.lines()) {
            val line = raw.trim()
            if (line.startsWith("#EXTINF")) {
                val attrs = attribute.findAll(line).associate { it.groupValues[1] to it.groupValues[2] }
                // The name follows the first comma outside the quoted attributes.
                val name = attribute.replace(line, "").substringAfter(',', "").trim()
                pending = StreamItem(name, "", attrs["tvg-logo"] ?: "", attrs["group-title"] ?: "")
            } else if (pending != null && line.isNotEmpty() && !line.startsWith("#")) {
                val first = byName[pending.name]
                if (first != null) {
                    first.url += "|$line"
                } else {
                    val item = pending.copy(url = line)
                    items.add(item)
                    byName[item.name] = item
                }
                pending = null
            }
        }
        return items
    }
}
