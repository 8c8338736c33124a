/*
 * Same += and -= handler list as SimpleEvent, but the handlers take no argument.
 */
package z.adv.utils

class SimpleEventUnit {
    private val handlers = ArrayList<()->Unit>()

    operator fun plusAssign(handler: ()->Unit) {
        handlers.add(handler)
    }

    operator fun minusAssign(handler: ()->Unit) {
        handlers.remove(handler)
    }

    operator fun invoke() {
        for (handler in handlers) handler()
    }
}
