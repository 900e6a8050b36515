/*
 * Home menu entry that carries only its MenuHomeTypeEnum type.
 */
package br.com.jalletra.convenio.data.model

import br.com.jalletra.convenio.domain.enum_.MenuHomeTypeEnum

data class MenuHome(
    val type: MenuHomeTypeEnum
)
