/*
 * Function that ignores its argument and always returns null.
 */
package com.weldetix.app.ui.screens

object PresetVoicesNullKey : (Any?) -> Any? { override fun invoke(i: Any?): Any? = null }
