/*
 * Selects whether replies go to all senders, only listed ones, or all but listed ones.
 */
package com.velbelio.autoreply

enum class ContactMode {
    EVERYONE,
    ONLY_LIST,
    EXCEPT_LIST
}
