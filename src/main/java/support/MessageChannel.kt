package support

/** The same channel under the name app.dispatch uses. */
typealias MessageChannel = bridge.BasicMessageChannel
