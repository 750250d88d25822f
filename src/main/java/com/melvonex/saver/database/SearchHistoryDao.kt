/*
 * Room access to search_history: it reads one user's entries, inserts or replaces an entry by
 * primary key, and deletes every row.
 */
package com.melvonex.saver.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.melvonex.saver.models.SearchHistoryEntityModel

@Dao
interface SearchHistoryDao {

    /**
     * A null userId gives an empty list, since SQL equality with NULL never matches.
     */
    @Query("SELECT * FROM search_history WHERE user_id = :userId")
    fun getSearchHistory(userId: Long?): MutableList<SearchHistoryEntityModel>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSearchHistory(history: SearchHistoryEntityModel)

    @Query("DELETE FROM search_history")
    fun deleteAllSearchHistory()

}
