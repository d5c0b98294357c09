package unnamed

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

// The rows of the vault's lists.
open class ConfigHolder(val label: String)
/**
 * Without its own label, an entry shows its text.
 */
class ConfigEntry(val id: Int, val text: String, label: String = text) : ConfigHolder(label)
class StoredItem(val id: Int, val path: String) : ConfigHolder(path)
class ImportedItem(val path: String) : ConfigHolder(path)

class RecordAdapter(var items: List<ConfigHolder>, private val onClick: (ConfigHolder) -> Unit = {}) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(16, 12, 16, 12) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder.itemView as TextView).text = item.label
        // The click reports the item bound at this position when the row was drawn.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size

    fun show(list: List<ConfigHolder>) {
        items = list
        // The list is swapped, not copied, and every row is redrawn.
        notifyDataSetChanged()
    }
}
