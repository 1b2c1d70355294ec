/*
 * Builds a JavaScript-enabled WebView that loads a link, optionally through a proxy whose HTTP
 * auth challenges get the given credentials. newInstance returns null for a null link. Otherwise
 * it packs link, proxy, username and password into one string array, which onCreateView unpacks in
 * that order. File-chooser requests go to the hosting MainActivity.
 */
package com.lanroro.activity

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.*
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

class WebFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): WebView {
        val (link, proxy, proxyUsername, proxyPassword) = requireArguments().getStringArray("args")!!
        if (!proxy.isNullOrEmpty() && WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // This runs only when a proxy is given and WebView supports overriding it. The
            // override covers every WebView in the app, its executor runs the work inline, and
            // completion is ignored.
            ProxyController.getInstance().setProxyOverride(ProxyConfig.Builder().addProxyRule(proxy).build(), { it.run() }, {})
        }
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                // Without a proxy every challenge is cancelled; with one, every host's challenge
                // gets the proxy credentials.
                if (proxy.isNullOrEmpty()) handler.cancel()
                else handler.proceed(proxyUsername, proxyPassword)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams
            ) = with(requireActivity() as MainActivity) {
                // Returning true tells WebView that the activity now holds filePathCallback and
                // must answer it.
                uploadMessage = filePathCallback
                startActivityForResult(fileChooserParams.createIntent(), REQUEST_SELECT_FILE)
                true
            }
        }
        webView.loadUrl(link!!)
        return webView
    }

    companion object {
        fun newInstance(link: String?, proxy: String?, proxyUsername: String?, proxyPassword: String?) =
            link?.let {
                WebFragment().apply {
                    arguments = Bundle().apply { putStringArray("args", arrayOf(link, proxy, proxyUsername, proxyPassword)) }
                }
            }
    }
}
