/*
 * Hosts a WebView in one of two modes chosen by the dsSecond extra. In plain mode it loads the URL
 * extra, keeps later navigations in the view, and lets swipe-to-refresh reload the current url. In
 * dsSecond mode it loads a generated page that posts the 3DS method forms through hidden iframes.
 * When that page finishes, makeSberRequest fetches the ACS address and packed challenge request,
 * which are then posted in the same view. Any missing value or failed request ends through
 * exitFromView with an unpaid result.
 */
package com.elrinex.parcoin.activities

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elrinex.parcoin.R
import com.elrinex.parcoin.data.SberCardPaymentRequestResult
import com.elrinex.parcoin.interfaces.Sber3dsJSInterface
import com.elrinex.parcoin.requests.Error
import com.elrinex.parcoin.requests.RequestCallBack
import com.elrinex.parcoin.requests.api.sberRequest
import com.elrinex.parcoin.utils.SupportMethods
import com.elrinex.parcoin.utils.createProgressDialog
import java.net.URLEncoder

class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var url: String
    /**
     * Set only in the dsSecond flow and cleared once the Sber request succeeds, so onPageFinished
     * triggers makeSberRequest for the generated page but not for the ACS page loaded afterwards.
     */
    private var isNeedMakeSberRequest = false
    /**
     * Created only in the dsSecond flow; every path in this class that dismisses it runs only in
     * that flow.
     */
    private lateinit var progressDialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        webView = findViewById(R.id.browser)
        webView.settings.javaScriptEnabled = true
        webView.settings.defaultFontSize = 12
        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, newUrl: String?): Boolean {
                // Loading the URL here and returning true keeps navigation inside this WebView and
                // records it in url, so refresh reloads the current page rather than the first
                // one; a null URL is ignored.
                return if (newUrl != null) {
                    url = newUrl
                    view?.loadUrl(url)
                    true
                } else {
                    true
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onPageStarted(view: WebView?, s: String?, favicon: Bitmap?) {
                // The refresh spinner doubles as the page-load indicator, on from onPageStarted
                // until onPageFinished.
                refreshLayout.isRefreshing = true
                super.onPageStarted(view, s, favicon)
            }

            override fun onPageFinished(view: WebView?, s: String?) {
                refreshLayout.isRefreshing = false
                // This check runs on every finished page; isNeedMakeSberRequest limits the request
                // to the generated page.
                if (isNeedMakeSberRequest) makeSberRequest()
                super.onPageFinished(view, s)
            }
        }
        // Page scripts reach Sber3dsJSInterface under the name AndroidFunction, which needs the
        // JavaScript setting enabled above.
        webView.addJavascriptInterface(Sber3dsJSInterface(this), "AndroidFunction")

        // Plain mode requires a URL extra, and !! throws without it; dsSecond mode shows a
        // progress dialog and builds its own page.
        val dsSecond = intent.getBooleanExtra("dsSecond", false)
        if (!dsSecond) {
            url = intent.getStringExtra("URL")!!
            isNeedMakeSberRequest = false
            refreshLayout.setOnRefreshListener {
                webView.loadUrl(url)
            }
            webView.loadUrl(url)
        } else {
            progressDialog = createProgressDialog(this)
            progressDialog.show()
            isNeedMakeSberRequest = true
            dsSecondVersion()
        }
    }

    private fun dsSecondVersion() {
        val threeDSMethodURLServer = intent.getStringExtra("threeDSMethodURLServer")
        val threeDSMethodURL = intent.getStringExtra("threeDSMethodURL") ?: ""
        val threeDSMethodDataPacked = intent.getStringExtra("threeDSMethodDataPacked") ?: ""

        // Without the server method URL the flow ends at once with an unpaid result; the other two
        // values default to empty.
        if(threeDSMethodURLServer == null) {
            exitFromView()
            return
        }

        // значения подставляются внутрь строковых литералов JS, поэтому экранируются
        fun escapeForJs(value: String) = value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("<", "\\u003C")

        // The page posts a form to url1 in a hidden iframe. It posts a second form, with hidden
        // input threeDSMethodData, to url2 only when url2 and parameter2 are both non-empty, since
        // empty JS strings are false. Each iframe load appends a "Stage N completed" line. The
        // server placeholder is replaced first because threeDSMethodURL is a prefix of it and
        // would otherwise match inside it. escapeForJs handles backslashes before quotes so the
        // added backslashes are not doubled: a"b becomes a\"b.
        val htmlContent = """<!DOCTYPE html><html><head><title></title></head><body><iframe id="iframe1" style="display: none"></iframe><iframe id="iframe2" style="display: none"></iframe><script> var url1 = "threeDSMethodURLServer"; var url2 = "threeDSMethodURL"; var parameter2 = "threeDSMethodDataPacked";   if(url1){        var iframe1 = document.getElementById("iframe1");       iframe1.addEventListener("load", function(){document.body.innerHTML+="<p>Stage 1 completed</p>";});        var form1 = iframe1.contentDocument.createElement("form");       form1.setAttribute("method", "post");       form1.setAttribute("action", url1);       iframe1.contentDocument.getElementsByTagName("body")[0].appendChild(form1);       form1.submit();        }   if(url2 && parameter2) {        var iframe2 = document.getElementById("iframe2");       iframe2.addEventListener("load", function(){document.body.innerHTML+="<p>Stage 2 completed</p>";});        var form2 = iframe2.contentDocument.createElement("form");       form2.setAttribute("method", "post");       form2.setAttribute("action", url2);        var input2 = iframe2.contentDocument.createElement("input");       input2.setAttribute("type", "hidden");       input2.setAttribute("name", "threeDSMethodData");       input2.value = parameter2;       form2.appendChild(input2);       iframe2.contentDocument.getElementsByTagName("body")[0].appendChild(form2);       form2.submit();    }</script></body></html>"""
            .replaceFirst("threeDSMethodURLServer", escapeForJs(threeDSMethodURLServer))
            .replaceFirst("threeDSMethodURL", escapeForJs(threeDSMethodURL))
            .replaceFirst("threeDSMethodDataPacked", escapeForJs(threeDSMethodDataPacked))
        // loadData is deferred through webView.post so it runs on the UI thread from the view's
        // queue.
        webView.post {
            webView.loadData(htmlContent, "text/html", "UTF-8")
        }
    }

    private fun makeSberRequest() {
        // Both extras are required; !! throws if either is missing.
        val message = intent.getStringExtra("message")!!
        val requestURL = intent.getStringExtra("requestURL")!!

        sberRequest.request(
            message, requestURL,
            SupportMethods.getClientDeviceInfo(this),
            SberCardPaymentRequestResult::class.java,
            object : RequestCallBack<SberCardPaymentRequestResult?>{
                override fun call(requestResult: SberCardPaymentRequestResult?, error: Error?) {
                    if (requestResult != null) {
                        // A response without acsUrl or packedCReq ends the flow with an unpaid
                        // result.
                        if(requestResult.acsUrl == null || requestResult.packedCReq == null) {
                            exitFromView()
                            return
                        }
                        url = requestResult.acsUrl!!
                        // Cleared before the ACS page loads, so its onPageFinished does not start
                        // a second request.
                        isNeedMakeSberRequest = false
                        // URLEncoder applies form encoding, so the body is a valid creq field for
                        // the form-encoded POST made by postUrl.
                        val creqEncoded = URLEncoder.encode(requestResult.packedCReq!!, "UTF-8")
                        val postData = "creq=$creqEncoded".toByteArray()
                        // The dialog and WebView calls go through runOnUiThread and webView.post
                        // so they run on the main thread whichever thread delivers the callback.
                        runOnUiThread { progressDialog.dismiss() }
                        webView.post { webView.postUrl(url, postData) }
                    } else {
                        exitFromView()
                    }
                }
            }
        )
    }

    private fun exitFromView(){
        // The intent only carries ticketStatus "unpaid" back to the caller with RESULT_OK;
        // setResult does not start MapActivity.
        runOnUiThread { progressDialog.dismiss() }
        val intent = Intent(this, MapActivity::class.java)
        intent.putExtra("ticketStatus", "unpaid")
        setResult(RESULT_OK, intent)
        finish()
    }

}
