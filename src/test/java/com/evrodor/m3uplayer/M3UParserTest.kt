package com.evrodor.m3uplayer

import org.junit.Assert.assertEquals
import org.junit.Test

class M3UParserTest {

    @Test
    fun readsNameLogoAndGroupWhetherOrNotTheyAreGiven() {
        val items = M3UParser.parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://x/logo.png" group-title="Cine, Series",Película 1, HD
            http://x/1
            #EXTINF:-1,Sin grupo
            http://x/2
            """.trimIndent()
        )
        assertEquals(
            listOf(
                StreamItem("Película 1, HD", "http://x/1", "http://x/logo.png", "Cine, Series"),
                StreamItem("Sin grupo", "http://x/2", "", "")
            ),
            items
        )
    }

    @Test
    fun repeatedNameAddsFallbackLinkAndOtherLinesAreSkipped() {
        val items = M3UParser.parse(
            """
            # comentario
            http://x/suelto
            #EXTINF:-1 group-title="A",Uno
            #EXTVLCOPT:http-user-agent=x

            http://x/1a
            #EXTINF:-1 group-title="B",Dos
            http://x/2
            #EXTINF:-1 group-title="C",Uno
            http://x/1b
            """.trimIndent()
        )
        assertEquals(listOf("Uno" to "http://x/1a|http://x/1b", "Dos" to "http://x/2"), items.map { it.name to it.url })
        assertEquals("A", items[0].groupTitle)
    }
}
