/*
 * Room database at schema version 1 over MyEntity, exposing its DAO.
 */
package ita.chii.skww9.combo

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(version = 1, entities = [EntityName::class])
abstract class EntityDatabase : RoomDatabase() {
    abstract fun getEntityDao(): EntityDao
}
