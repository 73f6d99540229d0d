package tutorial

/** Which introduction tutorial to show: the one that follows a deep link, or the plain one. */
enum class ScenarioType {
    WITH_DEEPLINK, WITHOUT_DEEPLINK
}
