package br.com.jalletra.convenio.ui.commom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * Fragmento base para utilização de view binding.
 * <p>Possui métodos básicos que podem ser sobrescritos.
 *
 * @param inflate Função que cria o ViewBinding do Fragmento atual.
 */
abstract class BaseFragment<VB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB
) : Fragment() {

    private var _binding: VB? = null

    /**
     * Only valid between onCreateView and onDestroyView; access outside that window throws.
     */
    protected val binding: VB
        get() = _binding!!


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Uses the fragment's layoutInflater, not the inflater argument; attachToRoot stays false
        // because the fragment manager adds the root itself.
        _binding = inflate.invoke(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUIComponents()
        initUIEvents()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view exists, so subscriptions must not touch binding here.
        subscribeUI()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the reference so the view hierarchy is not held after the view is destroyed while
        // the fragment lives on.
        _binding = null
    }

    /**
     * Metódo para inicialização dos dados de UI do fragmento.
     */
    protected abstract fun initUIComponents()

    /**
     * Metódo para inicialização dos eventos de UI do fragmento.
     */
    protected abstract fun initUIEvents()

    /**
     * Metódo para inicialização de subscribes.
     */
    protected abstract fun subscribeUI()
}
