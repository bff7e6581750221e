/*
 * Builds a coroutine from a suspend lambda with a receiver without starting or intercepting it,
 * and offers a helper that applies the context's interceptor afterwards. A compiled suspend lambda
 * creates its own continuation. Any other lambda is wrapped in a small state machine that calls
 * the block on the first resume. The suppressions are needed to reach internal classes in the
 * standard library.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

internal fun <R, T> (suspend R.() -> T).createCoroutine(
        receiver: R,
        completion: Continuation<T>
): Continuation<Unit> {
    // Debug probes may wrap the completion, so the wrapped one is used everywhere below so that
    // the probes see the coroutine finish.
    val probeCompletion = probeCoroutineCreated(completion)
    if (this is BaseContinuationImpl) {
        // A compiled suspend lambda already implements create, so no extra wrapper is needed.
        return create(receiver, probeCompletion)
    }
    val context = probeCompletion.context
    // the suspend block itself runs on the first resume of the returned continuation
    return if (context === EmptyCoroutineContext) {
        // With no context elements there is no interceptor, so the restricted base class is
        // enough.
        object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
            /**
             * The label steps 0 → 1 → 2. The first resume runs the block. A second resume, after
             * the block has suspended, returns its result. Any later resume is an error.
             */
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? =
                when (label) {
                    0 -> {
                        label = 1
                        // A failed first resume throws here before the block ever runs.
                        result.getOrThrow()
                        (this@createCoroutine as Function2<R, Continuation<T>, Any?>)
                            .invoke(receiver, this as Continuation<T>)
                    }
                    1 -> {
                        label = 2
                        // This is the value the suspended block resumed with, passed on as the
                        // coroutine's result.
                        result.getOrThrow()
                    }
                    else -> error("This coroutine had already completed")
                }
        }
    } else {
        // A non-empty context is kept so that an interceptor in it can later dispatch this
        // continuation.
        object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? =
                when (label) {
                    0 -> {
                        label = 1
                        result.getOrThrow()
                        (this@createCoroutine as Function2<R, Continuation<T>, Any?>)
                            .invoke(receiver, this as Continuation<T>)
                    }
                    1 -> {
                        label = 2
                        result.getOrThrow()
                    }
                    else -> error("This coroutine had already completed")
                }
        }
    }
}

/**
 * Only ContinuationImpl has intercepted(). Any other continuation is returned as it is.
 */
internal fun <T> Continuation<T>.interceptedContinuation(): Continuation<T> =
        ((this as? ContinuationImpl)?.intercepted() ?: this) as Continuation<T>
