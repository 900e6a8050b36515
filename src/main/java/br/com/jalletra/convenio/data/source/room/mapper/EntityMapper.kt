/*
 * Contract for a suspending conversion of input parameters into a stored entity.
 */
package br.com.jalletra.convenio.data.source.room.mapper

interface EntityMapper<PARAMS, ENTITY> {
    suspend fun toEntity(params: PARAMS): ENTITY
}
