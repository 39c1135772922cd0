package com.evrodor.m3uplayer

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelListTest {
    @get:Rule
    val standIn = StandIn()

    private fun rows(main: MainActivity) = shownChannels(main).map { it.first }.distinct()

    private fun count(main: MainActivity) = main.findViewById<TextView>(R.id.channelCountText).text.toString()

    @Test
    fun listIsGroupedCountedCachedAndSearchable() {
        val first = openMain()
        assertEquals(listOf("Noticias", "Deportes", "General"), rows(first))
        assertEquals("5 canales", count(first))

        standIn.after()
        val main = openMain()
        assertEquals(listOf("Noticias", "Deportes", "General"), rows(main))

        val search = main.findViewById<EditText>(R.id.searchBar)
        search.setText("cLÁs")
        assertEquals(listOf("General" to "Cine Clásico"), shownChannels(main).map { it.first to it.second.nameText.text.toString() })
        assertEquals("1 canales", count(main))
        search.setText("")
        assertEquals("5 canales", count(main))
    }
}
