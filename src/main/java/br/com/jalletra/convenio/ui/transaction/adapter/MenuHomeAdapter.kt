/*
 * Shows MenuHome entries as rounded cards, each with an icon and a title taken from the item's
 * type. Taps are passed to the onItemSelected callback, which does nothing by default. ListAdapter
 * compares each submitted list with the old one using TransactionItemChoiceDiffCallback. Rows are
 * matched by their type's title, and a matched row is rebound only when MenuHome's equals reports
 * a change.
 */
package br.com.jalletra.convenio.ui.transaction.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.MenuHome
import br.com.jalletra.convenio.databinding.RowMenuHomeBinding

class MenuHomeAdapter(
    private val onItemSelected: (MenuHome) -> Unit = {}): ListAdapter<MenuHome, MenuHomeAdapter.ViewHolder>(TransactionItemChoiceDiffCallback()) {

    inner class ViewHolder(private val binding: RowMenuHomeBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: MenuHome) {
            binding.apply {

                // Views are recycled, so the background, icon and title are set again on every
                // bind.
                cvMenu.setBackgroundResource(R.drawable.bg_rounded_item)
                imgIcon.setImageResource(item.type.icon)
                txtMenuTitle.setText(item.type.title)

                // The listener is replaced on each bind, so a recycled card reports the item now
                // bound to it rather than an earlier one.
                cvMenu.setOnClickListener {

                    onItemSelected.invoke(item)
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RowMenuHomeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class TransactionItemChoiceDiffCallback : DiffUtil.ItemCallback<MenuHome>() {
        override fun areItemsTheSame(oldItem: MenuHome, newItem: MenuHome): Boolean {
            // Two entries whose types share a title count as the same row, even if their other
            // fields differ.
            return oldItem.type.title == newItem.type.title
        }

        override fun areContentsTheSame(oldItem: MenuHome, newItem: MenuHome): Boolean {
            // Uses MenuHome's equals. A false result makes DiffUtil rebind that row in place.
            return oldItem == newItem
        }

    }
}
