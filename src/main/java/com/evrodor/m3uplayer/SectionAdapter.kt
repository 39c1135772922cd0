/*
 * Adapts category sections for the outer vertical list: each row shows a title and an inner
 * RecyclerView of that section's channels, laid out by a wrapping flexbox. The sections list is
 * read directly, so its owner must call a notify method after changing it. Channel clicks pass
 * through unchanged to each inner ChannelAdapter.
 */
package com.evrodor.m3uplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager

class SectionAdapter(
    private val sections: List<CategorySection>,
    private val onChannelClick: (StreamItem) -> Unit
) : RecyclerView.Adapter<SectionAdapter.SectionViewHolder>() {

    class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleText: TextView = view.findViewById(R.id.categoryTitle)
        val channelList: RecyclerView = view.findViewById(R.id.channelHorizontalList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_row, parent, false)
        return SectionViewHolder(view)
    }

    /**
     * A new flexbox layout manager and ChannelAdapter are built on every bind, so a recycled row
     * never keeps the previous section's channels.
     */
    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        val section = sections[position]
        holder.titleText.text = section.title

        // --- Usar FlexboxLayoutManager para hacer "wrap" automático ---
        val flexLayoutManager = FlexboxLayoutManager(holder.itemView.context).apply {
            flexDirection = com.google.android.flexbox.FlexDirection.ROW
            flexWrap = com.google.android.flexbox.FlexWrap.WRAP
            justifyContent = com.google.android.flexbox.JustifyContent.FLEX_START
        }

        holder.channelList.layoutManager = flexLayoutManager

        // Asignar el adapter
        holder.channelList.adapter = ChannelAdapter(section.channels, onChannelClick)

        // Desactivar el nested scroll de la lista interna
        holder.channelList.isNestedScrollingEnabled = false
    }

    override fun getItemCount() = sections.size
}
