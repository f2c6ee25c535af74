/*
 * Shows the page named by the pagina_inicial string in a WebView with JavaScript on, building one
 * AssetWebHandler from the app's assets to answer every request.
 */
package br.com.dratavel.play;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Mostra a página num WebView cujas requisições passam pelo AssetWebHandler. */
public final class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // null quando não há pacote utilizável: o WebView então carrega tudo sozinho.
    final AssetWebHandler handler = AssetWebHandler.load(getAssets());
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null hands the request back to the WebView for its normal load, both when
        // there is no handler and whenever intercept itself returns null.
        return handler == null ? null : handler.intercept(request);
      }
    });
    setContentView(webView);
    webView.loadUrl(getString(R.string.pagina_inicial));
  }
}
