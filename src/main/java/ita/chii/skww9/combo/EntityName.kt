package ita.chii.skww9.combo

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "MyEntity")
data class EntityName(
    @PrimaryKey
    val id: Int,
    val firstImage: String,
    val secondImage: String,
    var isItemWasSaved: Boolean = false
)
