/*
 * Keeps a list of handlers added with += and removed with -=, and calls each one in the order
 * added when invoked with a value.
 */
package z.adv.utils

class SimpleEvent<T: Any?> {
    private val handlers = ArrayList<(T) -> Unit>()

    operator fun plusAssign(handler: (T)->Unit) {
        handlers.add(handler)
    }

    operator fun minusAssign(handler: (T)->Unit) {
        handlers.remove(handler)
    }

    operator fun invoke(value: T) {
        for (handler in handlers) handler(value)
    }
}
