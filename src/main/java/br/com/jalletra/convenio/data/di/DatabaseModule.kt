/*
 * Registers one shared Room AppDatabase, built from the Context that Koin provides, and exposes
 * its TransactionsDAO as a second singleton taken from that same instance.
 */
package br.com.jalletra.convenio.data.di

import android.content.Context
import androidx.room.Room
import br.com.jalletra.convenio.data.source.room.AppDatabase
import br.com.jalletra.convenio.data.source.room.Database
import br.com.jalletra.convenio.data.source.room.DBMigration
import br.com.jalletra.convenio.data.source.room.dao.TransactionsDAO
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Database Dependency Injection module.
 */
val databaseModule: Module = module {
    single<AppDatabase> {
        // Main-thread queries are allowed, so Room will not throw when the DAO is called on the UI
        // thread.
        Room.databaseBuilder(
            get<Context>(),
            AppDatabase::class.java, Database.NAME
        )
            .allowMainThreadQueries()
            .addMigrations(DBMigration.MIGRATION_1_2)

            .build()
    }

    // Resolving this builds the AppDatabase single on first request if nothing has built it yet.
    single<TransactionsDAO> { get<AppDatabase>().transactionsDAO() }
}
