/*
 * Loads three fixed pages and three pages per contract into a ViennaWebView on the main thread.
 * URLs get their pass appended first, and any URL whose file from fileForUri already exists is
 * skipped.
 */
package de.landenia.vienna.storage

import android.net.Uri
import de.landenia.vienna.Constants
import de.landenia.vienna.Log
import de.landenia.vienna.ui.web.ViennaWebView
import de.landenia.vienna.util.Utils
import de.landenia.vienna.util.standard.Syncer
import java.io.File
import splitties.init.appCtx

object WebDataPreloader {

  internal fun preload(user: User) {
    Utils.runOnMain {
      this.preload(Constants.worktime())
      this.preload(Constants.newsbox())
      this.preload(Constants.tools())

      // toSet drops contracts that are equal, so each distinct one is preloaded once.
      user.contracts.values.toSet().forEach(this::preload)
    }
  }

  private fun preload(contract: Contract) {
    preload(Constants.contractinfo(contract.id))
    preload(Constants.contractmap(contract.id))
    preload(Constants.mixers(contract.id))
  }

  private fun preload(purl: String) {
    val url = Syncer.appendPass(purl)
    val uri = Uri.parse(url)

    // Returns early when the file exists; otherwise it logs and falls through to the load.
    fileForUri(uri)
      .takeUnless { it.exists() }
      ?.also { Log.i("Preloading $url") }
      ?: return

    ViennaWebView(appCtx).load(url)
  }

  fun fileForUri(uri: Uri): File {
    val cacheDir = File(appCtx.filesDir, "cache")
    cacheDir.mkdirs()
    // Example: a URI ending in /page with the query a=1 maps to page_a=1.mht, and one with no
    // query maps to page.mht.
    return File(cacheDir, "${uri.lastPathSegment}${uri.query?.let { "_$it" }.orEmpty()}.mht")
  }
}
