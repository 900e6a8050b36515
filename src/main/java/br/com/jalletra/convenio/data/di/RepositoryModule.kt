/*
 * Koin module binding each repository interface to its implementation; factory builds a new
 * instance for every injection.
 */
package br.com.jalletra.convenio.data.di

import br.com.jalletra.convenio.data.repo.VecFleetAuthRepositoryImpl
import br.com.jalletra.convenio.data.repo.VecFleetRepositoryImpl
import br.com.jalletra.convenio.domain.repository.VecFleetAuthRepository
import br.com.jalletra.convenio.domain.repository.VecFleetRepository
import org.koin.dsl.module

val repositoryModule = module {
    factory<VecFleetAuthRepository> { VecFleetAuthRepositoryImpl(get(), get()) }

    factory<VecFleetRepository> {

        // Koin resolves each get() from the type of the constructor parameter.
        VecFleetRepositoryImpl(
            get(),
            get(),
            get(),
            get()
        )
    }

}
