package com.evrodor.m3uplayer

data class CategorySection(val title: String, val channels: List<StreamItem>)
