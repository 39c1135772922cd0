/*
 * Holds one playlist entry; equality compares all four fields.
 */
package com.evrodor.m3uplayer

data class StreamItem(
    val name: String,
    var url: String,
    val logo: String,
    val groupTitle: String
)
