package de.landenia.vienna.network

/**
 * When an image could not be fetched from the API
 */
class ImageUnavailableException : Exception()
