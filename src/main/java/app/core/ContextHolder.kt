/*
 * Keeps an Android Context in a private field and exposes no members.
 */
package app.core

import android.content.Context

class ContextHolder(private val native: Context)
