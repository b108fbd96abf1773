/*
 * A note with a numeric id, a title and content text.
 */
package com.velbelio.autoreply

data class SavedNote(
    val id: Long,
    val title: String,
    val content: String
)
