package com.valvavo.app.ui.navigation

/** Ação nula utilizada quando nenhum retorno específico é requerido. */
private object EmptyAction : () -> Unit {
    /**
     * Returns Unit and does nothing, so callers can pass it wherever a callback is required.
     */
    override fun invoke() = Unit
}
