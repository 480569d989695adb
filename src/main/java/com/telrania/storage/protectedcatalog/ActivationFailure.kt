package com.telrania.storage.protectedcatalog

/**
 * Explicit activation-service response. Keeps the stable error code next to the
 * display message so callers need not parse display text.
 */
internal class ActivationFailure(val reason: String, message: String) : IllegalStateException(message)
