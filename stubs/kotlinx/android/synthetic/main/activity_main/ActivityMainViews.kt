// Stand-in for the Kotlin Android Extensions' synthetic view accessors of layout activity_main: the
// compiler plugin that made them cannot run under kotlin-maven-plugin. See README.md.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ita.chii.skww9.R

val Activity.skinst: TextView get() = findViewById(R.id.skinst)
val Activity.favet: TextView get() = findViewById(R.id.favet)
val Activity.waflist: RecyclerView get() = findViewById(R.id.waflist)
