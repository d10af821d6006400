package de.landenia.vienna.util

import android.content.Intent

/** Receives the result code and data of an activity started with startIntentForResult. */
typealias ActivityResultListener = (resultCode: Int, data: Intent?) -> Unit
