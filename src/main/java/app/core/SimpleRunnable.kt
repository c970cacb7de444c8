package app.core

/**
 * A piece of work with no arguments, written as an object with run(); it is itself a plain
 * function, so thread controllers take it wherever they take a lambda.
 */
interface SimpleRunnable : () -> Unit {
    fun run()

    override fun invoke() = run()
}
