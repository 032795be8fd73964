/*
 * Stores and reads call history rows in call_records through Room. Inserts overwrite any row with
 * the same id, and both reads return the newest calls first by timestamp. Reads come either once
 * or as a Flow that re-emits when the table changes.
 */
package com.valvavo.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valvavo.app.data.local.entity.CallRecordEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CallDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCall(call: CallRecordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(calls: List<CallRecordEntity>)

    @Query("SELECT * FROM call_records ORDER BY timestamp DESC")
    suspend fun getAllCalls(): List<CallRecordEntity>

    @Query("SELECT * FROM call_records ORDER BY timestamp DESC")
    fun getAllCallsFlow(): Flow<List<CallRecordEntity>>

    @Query("DELETE FROM call_records")
    suspend fun clearHistory()

    @Query("DELETE FROM call_records WHERE id = :id")
    suspend fun deleteCall(id: String)
}
