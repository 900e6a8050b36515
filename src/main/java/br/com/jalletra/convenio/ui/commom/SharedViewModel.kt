package br.com.jalletra.convenio.ui.commom

import androidx.lifecycle.ViewModel
import br.com.jalletra.convenio.domain.enum_.MenuHomeTypeEnum

/**
 * Activity-scoped: holds the home menu entry chosen last, read by the screens of its flow.
 */
class SharedViewModel : ViewModel() {

    /**
     * A plain field, not LiveData. Readers get the value at read time and are not notified of
     * changes.
     */
    private var _menuType: MenuHomeTypeEnum? = null
    /**
     * Null until setMenuType is first called.
     */
    val menuType: MenuHomeTypeEnum?
        get() = _menuType

    fun setMenuType(type: MenuHomeTypeEnum) {
        _menuType = type
    }
}
