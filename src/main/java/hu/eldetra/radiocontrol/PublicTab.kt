package hu.eldetra.radiocontrol

/** The bottom bar lists these tabs in this order, each with its emoji icon and label. */
enum class PublicTab(val emoji: String, val label: String) {
    HOME("🏠", "Főoldal"),
    RADIO("🎙️", "Rádió"),
    WEBSITE("🌐", "Előzmények"),
}
