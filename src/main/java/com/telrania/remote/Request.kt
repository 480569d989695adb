/*
 * Immutable value carrying a request's method, path, header map and body text.
 */
package com.telrania.remote

data class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)
