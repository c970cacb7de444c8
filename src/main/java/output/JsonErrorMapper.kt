package output

/**
 * Where a pending delivery writes its text when it is delivered.
 */
interface JsonErrorMapper {
    fun writeText(text: String)
}
