/*
 * Holds only a numeric id; it is not a data class, so equality is identity.
 */
package com.fenrorex.universal.entity.language

class Language(val id: Int)
