package am.easysale.hub.ui

// Default content type: no item declares one.
object NullContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
