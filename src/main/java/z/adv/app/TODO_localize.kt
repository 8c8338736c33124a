package z.adv.app

// Marks text that still needs localization; does nothing
fun TODO_localize(reason: String? = null) {}
