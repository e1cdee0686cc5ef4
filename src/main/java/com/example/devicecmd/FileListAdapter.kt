/*
 * Shows FileItem rows in a RecyclerView and switches between a browse mode, where tapping an image
 * item forwards it to onItemClick, and a selection mode, where taps toggle checkboxes. A long
 * press enters selection mode. After each toggle, toggleSelection reports the selected count
 * through onSelectionChanged and leaves selection mode when the count reaches zero. Selection
 * lives on the FileItem objects themselves. setItems and clearSelection both leave selection mode
 * and rebind every row, but only clearSelection notifies the listener.
 */
package com.example.devicecmd

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class FileListAdapter(
    private val onItemClick: (FileItem) -> Unit,
    private val onSelectionChanged: (Int) -> Unit
) : RecyclerView.Adapter<FileListAdapter.ViewHolder>() {

    private val items = mutableListOf<FileItem>()
    private var selectionMode = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.ivIcon)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvSize: TextView = view.findViewById(R.id.tvSize)
        val cbSelect: CheckBox = view.findViewById(R.id.cbSelect)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_file, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        
        holder.tvName.text = item.name
        holder.tvSize.text = item.formatSize()
        holder.ivIcon.setImageResource(
            if (item.isImage) R.drawable.ic_image else R.drawable.ic_file
        )

        // 选择模式
        holder.cbSelect.visibility = if (selectionMode) View.VISIBLE else View.GONE
        holder.cbSelect.isChecked = item.isSelected
        holder.itemView.setBackgroundColor(
            if (item.isSelected) 0x20008577 else 0x00000000
        )

        // Outside selection mode a tap on a non-image item does nothing.
        holder.itemView.setOnClickListener {
            if (selectionMode) {
                toggleSelection(position)
            } else {
                if (item.isImage) {
                    onItemClick(item)
                }
            }
        }

        holder.itemView.setOnLongClickListener {
            if (!selectionMode) {
                // Entering selection mode rebinds all rows so every checkbox becomes visible
                // before the pressed item is toggled; returning true consumes the event so no
                // click follows.
                selectionMode = true
                notifyDataSetChanged()
            }
            toggleSelection(position)
            true
        }

        holder.cbSelect.setOnClickListener {
            toggleSelection(position)
        }
    }

    override fun getItemCount() = items.size

    fun setItems(newItems: List<FileItem>) {
        items.clear()
        items.addAll(newItems)
        selectionMode = false
        notifyDataSetChanged()
    }

    fun getSelectedItems(): List<FileItem> = items.filter { it.isSelected }

    fun clearSelection() {
        // Resets the flags on the shared item objects, including any the caller still holds, then
        // reports zero to the listener.
        items.forEach { it.isSelected = false }
        selectionMode = false
        notifyDataSetChanged()
        onSelectionChanged(0)
    }

    fun isInSelectionMode(): Boolean = selectionMode

    private fun toggleSelection(position: Int) {
        if (position in items.indices) {
            items[position].isSelected = !items[position].isSelected
            notifyItemChanged(position)
            val count = items.count { it.isSelected }
            onSelectionChanged(count)
            // Deselecting the last item exits selection mode and rebinds to hide every checkbox.
            if (count == 0) {
                selectionMode = false
                notifyDataSetChanged()
            }
        }
    }
}
