/*
 * Shows a list of installment labels, one row per string, and reports taps by position; submitList
 * diffs the strings through InstallmentDiffCallback.
 */
package br.com.jalletra.convenio.ui.transaction.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import br.com.jalletra.convenio.databinding.RowInstallmentBinding

/**
 * Rows for the installment options; a tap hands the row's 0-based position to onItemSelected.
 */
class InstallmentAdapter(
    private val onItemSelected: (Int) -> Unit = {}): ListAdapter<String, InstallmentAdapter.ViewHolder>(InstallmentDiffCallback()) {

    inner class ViewHolder(private val binding: RowInstallmentBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: String) {
            binding.apply {

                txtInstallment.text = item

                cvInstallment.setOnClickListener {

                    // Read at tap time, so it follows moves; it is RecyclerView.NO_POSITION (-1)
                    // while the row is being removed.
                    onItemSelected.invoke(bindingAdapterPosition)
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Attach is false because RecyclerView adds the row itself; parent only supplies layout
        // parameters.
        val binding = RowInstallmentBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class InstallmentDiffCallback : DiffUtil.ItemCallback<String>() {
        /**
         * A label is its own identity, so a changed label diffs as a removal plus an insert: going
         * from ["1x", "2x"] to ["1x", "3x"] drops "2x" and inserts "3x".
         */
        override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
            return oldItem == newItem
        }

    }
}
