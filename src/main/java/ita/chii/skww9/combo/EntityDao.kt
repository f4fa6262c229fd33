/*
 * Room queries for the MyEntity table: a live sorted read, an update, a bulk insert and a count.
 */
package ita.chii.skww9.combo

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface EntityDao {

    /**
     * Saved rows rank 1 and others 0, so saved rows come first, then each group by ascending id.
     */
    @Query("SELECT * FROM MyEntity ORDER BY case when isItemWasSaved = 1 then 1 when isItemWasSaved in (0, 2) then 0 end desc, id asc")
    fun getEntities(): LiveData<List<EntityName>>

    @Update
    fun changeFaveItem(entityName: EntityName)

    @Insert
    suspend fun fillDB(entitiesList: List<EntityName>)

    @Query("SELECT count(*) FROM myentity")
    fun countEntities(): Int
}
