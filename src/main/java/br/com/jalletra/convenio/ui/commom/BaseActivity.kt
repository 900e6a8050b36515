package br.com.jalletra.convenio.ui.commom

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

/**
 * Activity base para utilização de view binding.
 * <p>Possui métodos básicos que podem ser sobrescritos.
 */
abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity() {

    /**
     * Set in onCreate before initUIComponents runs.
     */
    protected lateinit var binding: VB

    /**
     * Binding is set and shown before the three hooks run, so all of them can use it. Events are
     * wired before subscriptions start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = getViewBinding()
        setContentView(binding.root)
        initUIComponents()
        initUIEvents()
        subscribeUI()
    }

    /**
     * Cria o ViewBinding da Activity atual.
     */
    protected abstract fun getViewBinding(): VB

    /**
     * Metódo para inicialização dos dados de UI da activity.
     */
    protected abstract fun initUIComponents()

    /**
     * Metódo para inicialização dos eventos de UI da activity.
     */
    protected abstract fun initUIEvents()

    /**
     * Metódo para inicialização de subscribes.
     */
    protected abstract fun subscribeUI()
}
