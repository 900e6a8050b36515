/*
 * Contract for turning one remote DTO into either a domain model or a storage entity; both
 * conversions suspend.
 */
package br.com.jalletra.convenio.data.source.retrofit.mapper

interface RemoteMapper<DTO, ENTITY, DOMAIN> {

    suspend fun toDomain(dto: DTO): DOMAIN
    suspend fun toEntity(dto: DTO): ENTITY
}
