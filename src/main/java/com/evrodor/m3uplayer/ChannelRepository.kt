package com.evrodor.m3uplayer

/** The full channel list, shared by MainActivity and PlayerActivity. */
object ChannelRepository {

    private var channels = listOf<StreamItem>()

    fun setChannels(list: List<StreamItem>) {
        channels = list.toList()
    }

    fun getChannels() = channels
}
