/*
 * Drives the WebViewClient that MainActivity installs with hand-built requests, checking status,
 * headers and bodies against the packaged test files. The tests also check the static hits,
 * bytesServed, misses and errors counters of AssetWebHandler. Each test reads a counter first and
 * compares the change, because the counters are static and keep counting across tests and activity
 * instances.
 */
package br.com.dratavel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Pedidos entregues ao WebViewClient da MainActivity, servidos de src/test/assets/pacote/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;

  @Before
  public void start() {
    // setup() runs the activity through create, start and resume, so onCreate has already built
    // the WebView and called loadUrl.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Child 0 of the content frame is the WebView itself, since onCreate passes it straight to
    // setContentView.
    webView = (WebView) content.getChildAt(0);
    // The activity keeps no reference to its client, so it is read back from the shadow; requests
    // then go straight to shouldInterceptRequest with no network.
    client = Shadows.shadowOf(webView).getWebViewClient();
  }

  /**
   * Only URL, method and headers vary between calls, and a null range sends no range header at
   * all. The key is lower-case "range".
   */
  private WebResourceResponse get(String method, String url, String range) {
    Map<String, String> headers = new HashMap<>();
    if (range != null) {
      headers.put("range", range);
    }
    return client.shouldInterceptRequest(webView, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    });
  }

  private static String body(WebResourceResponse response) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = response.getData()) {
      // The 3-byte buffer takes at most 3 bytes per read, so a 4-byte body such as "CDEF" needs
      // more than one read.
      byte[] buf = new byte[3];
      int n;
      while ((n = in.read(buf, 0, buf.length)) > 0) {
        out.write(buf, 0, n);
      }
    }
    // US-ASCII is enough because every expected body in these tests is plain ASCII text.
    return new String(out.toByteArray(), StandardCharsets.US_ASCII);
  }

  @Test
  public void startLoadsThePageFromTheResource() {
    assertEquals(activity.getString(R.string.pagina_inicial),
        Shadows.shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void servesAWholeFileAndCountsIt() throws IOException {
    long hits = AssetWebHandler.hits.get();
    long bytes = AssetWebHandler.bytesServed.get();
    WebResourceResponse response = get("GET", "https://localhost/assets/inteiro.txt?rev=a1", null);
    assertEquals(200, response.getStatusCode());
    // "ola, mundo\n" is 10 characters plus the newline, hence 11, the same amount bytesServed
    // grows by below.
    assertEquals("11", response.getResponseHeaders().get("Content-Length"));
    assertEquals("ola, mundo\n", body(response));
    assertEquals(hits + 1, AssetWebHandler.hits.get());
    assertEquals(bytes + 11, AssetWebHandler.bytesServed.get());
  }

  @Test
  public void servesRangesAcrossBlocksAndClampsTheEnd() throws IOException {
    // The inclusive range 2-5 gives 4 bytes and runs from the first 4-byte block (bytes 0-3) into
    // the second (bytes 4-7).
    WebResourceResponse across = get("GET", "https://localhost/assets/partes.bin?rev=b1", "bytes=2-5");
    assertEquals(206, across.getStatusCode());
    assertEquals("bytes 2-5/18", across.getResponseHeaders().get("Content-Range"));
    assertEquals("CDEF", body(across));

    // The end 99 is cut to the last byte, 17, of the 18-byte file, so the length is 17 - 16 + 1 =
    // 2.
    WebResourceResponse clamped = get("GET", "https://localhost/assets/partes.bin?rev=b1", "bytes=16-99");
    assertEquals("bytes 16-17/18", clamped.getResponseHeaders().get("Content-Range"));
    assertEquals("2", clamped.getResponseHeaders().get("Content-Length"));
    assertEquals("QR", body(clamped));

    // An open end runs to the last byte, 10, of the 11-byte file, so 6 bytes come back.
    WebResourceResponse open = get("GET", "https://localhost/assets/inteiro.txt?rev=a1", "bytes=5-");
    assertEquals("bytes 5-10/11", open.getResponseHeaders().get("Content-Range"));
    assertEquals("mundo\n", body(open));
  }

  @Test
  public void passesOtherRequestsUncountedAndCountsAssetsItCannotServe() {
    long misses = AssetWebHandler.misses.get();
    // A POST, a plain http URL, or a path not starting directly with /assets/ is expected to be
    // passed on uncounted, as the unchanged misses value shows.
    assertNull(get("POST", "https://localhost/assets/inteiro.txt?rev=a1", null));
    assertNull(get("GET", "http://localhost/assets/inteiro.txt?rev=a1", null));
    assertNull(get("GET", "https://localhost/pwfs-sidecar/assets/inteiro.txt?rev=a1", null));
    assertNull(get("GET", "https://localhost/inteiro.txt?rev=a1", null));
    assertEquals(misses, AssetWebHandler.misses.get());

    // These six asset requests are each expected to be declined and counted once: an unknown file,
    // a missing rev, a different rev, a suffix range, a start equal to the size 11, and the range
    // 6-9 of partes.bin.
    assertNull(get("GET", "https://localhost/assets/nada.bin?rev=a1", null));
    assertNull(get("GET", "https://localhost/assets/inteiro.txt", null));
    assertNull(get("GET", "https://localhost/assets/inteiro.txt?rev=a2", null));
    assertNull(get("GET", "https://localhost/assets/inteiro.txt?rev=a1", "bytes=-5"));
    assertNull(get("GET", "https://localhost/assets/inteiro.txt?rev=a1", "bytes=11-"));
    assertNull(get("GET", "https://localhost/assets/partes.bin?rev=b1", "bytes=6-9"));
    assertEquals(misses + 6, AssetWebHandler.misses.get());
  }

  @Test
  public void aListedBlockWithoutItsFileFailsAndCountsAnError() {
    long errors = AssetWebHandler.errors.get();
    // intercept still returns a response here; the failure only shows when the body is read, and
    // that read is what should raise errors by one.
    WebResourceResponse response = get("GET", "https://localhost/assets/partes.bin?rev=b1", "bytes=12-13");
    assertThrows(IOException.class, () -> body(response));
    assertEquals(errors + 1, AssetWebHandler.errors.get());
  }

  @Test
  public void countsFilesAndPackagedSizeFromTheManifest() {
    // A second handler is loaded from the same assets; fileCount counts the two files, not their
    // blocks.
    AssetWebHandler handler = AssetWebHandler.load(activity.getAssets());
    assertEquals(2, handler.fileCount());
    // 11 + 4 + 4 + 4 + 2: the last block of partes.bin holds only 2 bytes.
    assertEquals(25, handler.totalSize);
  }
}
