/*
 * Moshi qualifier for String fields whose surrounding whitespace is removed when read.
 */
package de.landenia.vienna.storage.adapters

import com.squareup.moshi.JsonQualifier

import kotlin.annotation.AnnotationRetention

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Trimming
