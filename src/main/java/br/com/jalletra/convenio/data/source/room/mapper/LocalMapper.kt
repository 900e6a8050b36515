/*
 * Contract for a suspending conversion of a stored entity into a domain value.
 */
package br.com.jalletra.convenio.data.source.room.mapper

interface LocalMapper<ENTITY, DOMAIN> {
    suspend fun toDomain(entity: ENTITY): DOMAIN
}
