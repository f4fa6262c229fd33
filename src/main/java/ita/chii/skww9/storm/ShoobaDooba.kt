package ita.chii.skww9.storm

import android.app.Application
import android.content.Context
import androidx.room.Room
import ita.chii.skww9.combo.EntityDao
import ita.chii.skww9.combo.EntityDatabase

class ShoobaDooba : Application() {

    companion object {

        const val bufferA = 1024
        const val firstImagesPath = "islamite/"
        const val fileProviderName = ".loopa"
        const val mpackage = "com.mojang.minecraftpe"
        const val secondImagesPath = "nuclear/"
        const val glideImagePrefix = "file:///android_asset/"
    }

    /**
     * Set in onCreate; calling getProvidedDao earlier throws.
     */
    private lateinit var _dao: EntityDao
    private val databaseName = "himm34.ddb"

    fun getProvidedDao() = _dao


    override fun onCreate() {
        super.onCreate()

        val db = buildDb(applicationContext)

        _dao = db.getMySavedDao()
    }

    /**
     * Main-thread queries are allowed because isDbEmpty and changeFaveItem block; without this
     * Room throws.
     */
    private fun buildDb(ac: Context) =

        Room.databaseBuilder(ac, EntityDatabase::class.java, databaseName)
            .allowMainThreadQueries()
            .build()
}
