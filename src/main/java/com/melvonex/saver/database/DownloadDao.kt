/*
 * Room data-access interface for download_history and downloads. It reads saved posts newest first
 * or by id, writes posts and their files with replace-on-conflict, finds a file by url, and
 * deletes rows. None of the methods is suspend, so callers must run them off the main thread,
 * which Room enforces by default.
 */
package com.melvonex.saver.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.melvonex.saver.models.DownloadEntity
import com.melvonex.saver.models.DownloadedPostEntityModel
import com.melvonex.saver.models.PostWithDownloadsEntityModel

@Dao
interface DownloadDao {
    /**
     * Runs in one transaction, so the rows read for each returned model come from one consistent
     * state.
     */
    @Transaction
    @Query("SELECT * FROM download_history ORDER BY date DESC")
    fun getAllDownloadedPosts(): MutableList<DownloadedPostEntityModel>

    @Transaction
    @Query("SELECT * FROM download_history WHERE id = :id")
    fun getPostWithDownloads(id: Int?): PostWithDownloadsEntityModel

    /**
     * REPLACE drops any existing row with the same primary key before inserting, so saving a file
     * again overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAllDownloads(downloads: ArrayList<DownloadEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDownloadedPostEntity(post: DownloadedPostEntityModel): Long

    /**
     * A file downloaded from url, or null; a null url finds none.
     */
    @Query("SELECT * FROM downloads WHERE url = :url LIMIT 1")
    fun getDownloadByUrl(url: String?): DownloadEntity?

    @Query("DELETE FROM download_history")
    fun deleteAllHistory()

    @Delete
    fun deleteAllDownloads(downloads: MutableList<DownloadEntity>)

    @Delete
    fun deleteDownloadedPost(post: DownloadedPostEntityModel)
}
