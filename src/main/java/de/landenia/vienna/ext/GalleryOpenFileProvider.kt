package de.landenia.vienna.ext

import androidx.core.content.FileProvider

/**
 * [android.content.ContentProvider] for providing file paths to other apps
 */
class GalleryOpenFileProvider : FileProvider()
