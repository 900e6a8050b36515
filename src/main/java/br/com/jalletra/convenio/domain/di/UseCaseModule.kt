/*
 * Registers the use cases with Koin as factories, so each injection builds a new instance and
 * get() resolves its one dependency.
 */
package br.com.jalletra.convenio.domain.di

import br.com.jalletra.convenio.domain.usecase.transactions.SaveTransactionOnDatabaseUseCase
import br.com.jalletra.convenio.domain.usecase.transactions.SyncTransactionsUseCase
import br.com.jalletra.convenio.domain.usecase.vecfleet.RequestVecFleetTokenUseCase
import org.koin.dsl.module

val useCaseModule = module {
    factory { RequestVecFleetTokenUseCase(get()) }
    factory { SaveTransactionOnDatabaseUseCase(get()) }
    factory { SyncTransactionsUseCase(get()) }
}
