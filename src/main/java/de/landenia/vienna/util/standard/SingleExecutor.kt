/*
 * Base class for a job that runs one at a time. Subclasses supply onRun, and a single-permit
 * semaphore serialises calls. run() can return the last successful state while the cooldown lasts.
 * Otherwise it records the start time, takes the permit according to LockMode, keeps the running
 * thread so cancel() or a forced run can interrupt it, and stores the result in lastState.
 * runAsync runs this in the background and passes the result to the callback on the main thread.
 */
package de.landenia.vienna.util.standard

import de.landenia.vienna.Log
import de.landenia.vienna.Preferences
import de.landenia.vienna.util.Utils
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import java.util.concurrent.Semaphore

abstract class SingleExecutor<Params, R : Any, P>(private val lockMode: LockMode, private val cooldown: Long, private val successR: R) {

	val name get() = this::class.simpleName ?: "SingleExecutor"

	protected val log = Log(name)

	private var currentThread: Thread? = null

	var lastState: R? = null
		private set

	private var progressConsumer: ((progress: P) -> Unit)? = null

	private val lock = Semaphore(1)

	// A successful last run within the cooldown is returned again unless forced
	fun run(params: Params, progressConsumer: ((progress: P) -> Unit)? = null, force: Boolean = false): R {
		// The cooldown counts from the last start time, not the last success. For example, with a
		// cooldown of 60000, a success that started 30 s ago is returned without running.
		if (lastState == successR && !force && (System.currentTimeMillis() - Preferences.lastStartTime(this) < cooldown))
			return lastState!!

		Preferences.setLastStartTime(this, System.currentTimeMillis())

		// A forced run always overrides: it interrupts the current runner and then waits for the
		// permit.
		when (if (force) LockMode.OVERRIDE else lockMode) {
			LockMode.AWAIT -> lock.acquire()
			LockMode.CANCEL -> if (!lock.tryAcquire()) {
				throw CancellationException()
			}
			LockMode.OVERRIDE -> {
				currentThread?.interrupt()
				lock.acquire()
			}
		}

		try {
			currentThread = Thread.currentThread()
			this.progressConsumer = progressConsumer
			val state = onRun(params)
			this.lastState = state
			log.d("finished: $state")
			if (state == successR)
				Preferences.setLastSuccessTime(this, System.currentTimeMillis())
			return state
		}
		finally {
			// Released even when onRun throws, so later runs are not blocked; currentThread is
			// cleared first, so a later cancel() interrupts no thread that has moved on.
			currentThread = null
			lock.release()
		}
	}

	fun runAsync(params: Params, progressConsumer: ((progress: P) -> Unit)? = null, callback: ((R) -> Unit)? = null, force: Boolean = false)
			= Utils.runLater(name) {
		// A CancellationException from a busy CANCEL-mode run is dropped, so the callback is
		// skipped.
		try {
			val result = run(params, progressConsumer, force)
			Utils.runOnMain { callback?.invoke(result) }
		}
		catch (e: CancellationException) {
		}
	}

	fun cancel() {
		currentThread?.interrupt()
	}

	protected open fun progress(progressValue: P) {
		Utils.runOnMain { progressConsumer?.invoke(progressValue) }
	}

	@Throws(FileNotFoundException::class, InterruptedException::class)
	protected abstract fun onRun(params: Params): R

	enum class LockMode {
		AWAIT,
		OVERRIDE,
		CANCEL
	}

}
