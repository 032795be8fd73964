/*
 * Declares the Room database over five entity tables at schema version 1. Room generates one DAO
 * accessor for each, and the companion hands out one shared instance that is built on first use.
 */
package com.valvavo.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.valvavo.app.data.local.dao.CallDao
import com.valvavo.app.data.local.dao.ContactDao
import com.valvavo.app.data.local.dao.ConversationDao
import com.valvavo.app.data.local.dao.MessageDao
import com.valvavo.app.data.local.dao.UserDao
import com.valvavo.app.data.local.entity.CallRecordEntity
import com.valvavo.app.data.local.entity.ContactEntity
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.local.entity.UserEntity

/**
 * The app's local store: messages, conversations, the signed-in user, contacts and call history.
 */
@Database(
    entities = [
        MessageEntity::class,
        ConversationEntity::class,
        UserEntity::class,
        ContactEntity::class,
        CallRecordEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun conversationDao(): ConversationDao
    abstract fun userDao(): UserDao
    abstract fun contactDao(): ContactDao
    abstract fun callDao(): CallDao

    companion object {
        /**
         * Volatile, so that the unlocked first read sees an instance another thread has already
         * published.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again under the lock so two first callers cannot both build a database.
                // Passing applicationContext keeps the singleton from holding on to an Activity.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "valvavo_database"
                ).build().also { INSTANCE = it }
            }
    }
}
