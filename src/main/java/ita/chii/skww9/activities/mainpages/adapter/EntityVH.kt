/*
 * Binds one EntityName row. Its first image is loaded with Glide from a path built from the
 * ShoobaDooba prefixes. Its saved state is shown as a checkbox tick and a blue rounded background.
 * Row and checkbox clicks are passed to the given callbacks, with the listeners replaced on every
 * bind.
 */
package ita.chii.skww9.activities.mainpages.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ita.chii.skww9.R
import ita.chii.skww9.combo.EntityName
import ita.chii.skww9.storm.ShoobaDooba

class EntityVH(private val v: View) : RecyclerView.ViewHolder(v) {

    fun setImageAndClicks(en: EntityName, itemClicked: (EntityName) -> Unit, checkboxChanged: (EntityName) -> Unit){
        v.setOnClickListener{ itemClicked(en) }
        Glide.with(v.context).load(ShoobaDooba.glideImagePrefix + ShoobaDooba.firstImagesPath + en.firstImage).into(v.findViewById<ImageView>(R.id.entityinlistimage))
        val box = v.findViewById<CheckBox>(R.id.entetyinilistcheckbos)
        box.isChecked = en.isItemWasSaved
        val layout = v.findViewById<RelativeLayout>(R.id.entityinlistframe)
        // Setting null clears the highlight a recycled view may still carry from a previously
        // bound saved item.
        layout.background = if (en.isItemWasSaved) ContextCompat.getDrawable(v.context, R.drawable.rounded_blue_square) else null

        box.setOnClickListener{
            checkboxChanged(en)
        }
    }
}
