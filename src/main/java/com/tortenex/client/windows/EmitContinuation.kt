/*
 * Keeps the suspended state of MainCollector.emit, and the file-level suppression lets it extend
 * the library-internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.tortenex.client.windows

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class EmitContinuation(
    private val owner: MainCollector,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    /**
     * These slots keep emit's locals across a suspension.
     */
    var spill0: Any? = null
    var spill1: Any? = null
    var spill2: Any? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // High bit tells emit that it is being resumed rather than freshly called.
        label = label or Int.MIN_VALUE
        // Re-enters emit with a null value, so it resumes at label using the saved slots and
        // result.
        return owner.emit(null, this)
    }
}
