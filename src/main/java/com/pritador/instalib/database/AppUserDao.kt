/*
 * Reads and writes the accounts logged in on the device. The isDefault flag marks the current one,
 * and switching accounts means clearing the flag on all rows before updating the chosen row.
 */
package com.pritador.instalib.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.pritador.instalib.database.models.AppUserModel

@Dao
interface AppUserDao {
    @Query("SELECT * FROM app_users ORDER BY uid")
    fun getAllUsers(): List<AppUserModel>

    /**
     * Takes the first row with isDefault set; the result is null when no row has it.
     */
    @Query("SELECT * FROM app_users WHERE isDefault = 1 LIMIT 1")
    fun getDefaultUser(): AppUserModel?

    @Query("SELECT * FROM app_users WHERE userId = :userId LIMIT 1")
    fun getUser(userId: Long?): AppUserModel?

    @Query("UPDATE app_users SET isDefault = 0")
    fun updateAllDefaultToFalse()

    /**
     * No conflict strategy is set, so inserting a userId that is already stored breaks the unique
     * index and throws.
     */
    @Insert
    fun insert(user: AppUserModel)

    /**
     * Matches the row by uid, so the model must come from a query; a new instance with uid 0
     * updates nothing.
     */
    @Update
    fun update(user: AppUserModel)
}
