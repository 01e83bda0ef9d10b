package webview

/** The JavaScriptChannel API: sends on the registrar's messenger. */
class JavaScriptChannelApi(@JvmField val registrar: WebViewRegistrar)
