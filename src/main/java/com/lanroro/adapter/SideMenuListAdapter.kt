/*
 * Shows side menu entries as single-line text rows and passes the tapped entry to onClick.
 * setListData swaps in a whole new list and redraws every row.
 */
package com.lanroro.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanroro.model.SideMenuData

class SideMenuListAdapter(private val context: Context, private val onClick: (SideMenuData) -> Unit) :
    RecyclerView.Adapter<SideMenuListAdapter.ViewHolder>() {

    private var listData = ArrayList<SideMenuData>()

    class ViewHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    fun setListData(listData: ArrayList<SideMenuData>) {
        // The caller's list object itself is kept, not a copy.
        this.listData = listData
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]
        holder.label.text = item.label
        // The listener is set again on every bind, so a recycled row never fires for the item it
        // showed before.
        holder.label.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = listData.size
}
