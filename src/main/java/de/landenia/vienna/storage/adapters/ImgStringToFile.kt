package de.landenia.vienna.storage.adapters

import com.squareup.moshi.JsonQualifier

/**
 * Qualifier for an image string mapped to a file; its adapter is not in this package.
 */
@JsonQualifier
annotation class ImgStringToFile
