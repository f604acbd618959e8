package at.orf.android

object MainActivityOnCreateInlinedAppBarConfigurationClosure : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
