package webview

/** A JavaScript channel of a WebView; its messages go out through its api. */
class JavaScriptChannelImpl(@JvmField val api: JavaScriptChannelApi)
