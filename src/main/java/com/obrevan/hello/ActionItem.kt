/*
 * Immutable action with a type and an optional URL, run by ActionHandler.
 */
package com.obrevan.hello

import app.webview.ActionType

data class ActionItem(val type: ActionType, val url: String?)
