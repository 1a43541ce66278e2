/*
 * Groups fields under a title and route, with optional starting values.
 */
package br.com.dratarex.app

data class NativeForm(
    val title: String,
    val route: String,
    val fields: List<NativeField>,
    val initial: Map<String, String> = emptyMap()
)
