package de.landenia.vienna.storage.adapters

import com.squareup.moshi.JsonQualifier

/**
 * Qualifier for an image string mapped to a file, read by StringToFileAdapter.
 */
@JsonQualifier
annotation class ImgStringToFile
