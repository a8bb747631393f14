package com.cytelix.piaoquanvideoplus.album.matisse.internal.ui.adapter

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Album

/** The rows of the album list: cover, name and count; the selected album's name is highlighted. */
class AlbumsRvAdapter(layoutResId: Int, albums: List<Album>, private val ctx: Context, private val selectedPosition: Int) :
    BaseQuickAdapter<Album, BaseViewHolder>(layoutResId, albums.toMutableList()) {

    override fun convert(holder: BaseViewHolder, item: Album) {
        holder.setText(R.id.album_name, item.getDisplayName(ctx))
        holder.setText(R.id.album_media_count, item.count.toString())
        holder.setTextColor(R.id.album_name, if (getItemPosition(item) == selectedPosition) Color.parseColor("#FF4383") else Color.WHITE)
        item.coverUri?.let { Glide.with(ctx).load(it).into(holder.getView<ImageView>(R.id.album_cover)) }
    }
}
