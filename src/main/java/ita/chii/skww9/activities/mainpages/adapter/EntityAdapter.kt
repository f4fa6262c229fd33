/*
 * Shows a list of EntityName items in a RecyclerView. Each row is inflated from entity_list_ui and
 * bound through EntityVH, which receives the two callbacks the owner assigns here.
 */
package ita.chii.skww9.activities.mainpages.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import ita.chii.skww9.R
import ita.chii.skww9.combo.EntityName

class EntityAdapter(private val diffCallback: DiffUtil.ItemCallback<EntityName>) : ListAdapter<EntityName, EntityVH>(diffCallback) {

    /**
     * Both callbacks must be assigned before the first bind. Otherwise onBindViewHolder throws
     * UninitializedPropertyAccessException.
     */
    lateinit var clickedInList: (EntityName) -> Unit
    lateinit var checkboxChanged: (EntityName) -> Unit

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntityVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.entity_list_ui, parent, false)
        return EntityVH(view)
    }

    override fun onBindViewHolder(holder: EntityVH, position: Int) {
        holder.setImageAndClicks(getItem(position), clickedInList, checkboxChanged)
    }
}
