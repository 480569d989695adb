package com.telrania.ui

public object DefaultItemKeyAlt : Function1<Any?, Nothing?> {
    /**
     * Key function that always yields null, whatever item it gets.
     */
    override fun invoke(
        index: Any?,
    ): Nothing? = null

}
