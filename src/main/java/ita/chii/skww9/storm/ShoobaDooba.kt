/*
 * Application subclass that builds the Room database once in onCreate and hands out its DAO
 * through getProvidedDao. The companion holds shared constants for paths, buffer size, provider
 * suffix and a package name.
 */
package ita.chii.skww9.storm

import android.app.Application
import android.content.Context
import androidx.room.Room
import ita.chii.skww9.combo.EntityDao
import ita.chii.skww9.combo.EntityDatabase

class ShoobaDooba : Application() {

    companion object {

        const val bufferSize = 1024
        const val firstImagesPath = "islamite/"
        const val fileProviderName = ".loopa"
        const val gamePackage = "com.mojang.minecraftpe"
        const val secondImagesPath = "nuclear/"
        const val glideImagePrefix = "file:///android_asset/"
    }

    private lateinit var dao: EntityDao
    /**
     * File name Room uses for the on-disk database.
     */
    private val databaseName = "himm34.ddb"

    /**
     * Calling this before onCreate has run throws, since dao is lateinit.
     */
    fun getProvidedDao() = dao


    override fun onCreate() {
        super.onCreate()

        dao = buildDb(applicationContext).getEntityDao()
    }

    /**
     * Main-thread queries are allowed because countEntities and changeFaveItem block; without this
     * Room throws.
     */
    private fun buildDb(context: Context) =

        Room.databaseBuilder(context, EntityDatabase::class.java, databaseName)
            .allowMainThreadQueries()
            .build()
}
