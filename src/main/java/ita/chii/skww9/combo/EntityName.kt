/*
 * One MyEntity row keyed by id, with two image strings and a mutable saved flag that defaults to
 * false.
 */
package ita.chii.skww9.combo

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "MyEntity")
data class EntityName(
    @PrimaryKey
    val id: Int,
    val firstImage: String,
    val secondImage: String,
    var isItemWasSaved: Boolean = false
) : Serializable
