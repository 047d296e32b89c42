/*
 * Renders an HTML string in an offscreen WebView that has scripts, file access and content access
 * turned off, then passes the loaded page to the system print service. print builds the WebView
 * and starts a 30-second timeout. onPageFinished cancels that timeout, wraps the WebView's print
 * adapter and starts the job. The render field allows one job at a time, so close must run after
 * finishing, failing or an external cancel before print works again.
 */
package mx.rallato.business;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

final class PortalPrinter {
  private final Activity activity;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WebView render;
  private Runnable timeout;

  PortalPrinter(Activity activity) {
    this.activity = activity;
  }

  void print(String html, String origin, String title, int paper) {
    // render is cleared only by close, so a second call before close throws.
    if (render != null) throw new IllegalStateException("Termina o cancela la impresión anterior.");
    if (html.length() > 2_000_000) throw new IllegalArgumentException("El documento es demasiado grande.");
    // An origin that fails PortalPolicy.trusted is replaced by PortalPolicy.HOME, and relative
    // URLs in the HTML resolve against that base.
    var base = PortalPolicy.trusted(Uri.parse(origin)) ? origin : PortalPolicy.HOME;
    // An empty title becomes "Portal", and longer titles keep their first 100 characters.
    var safeTitle = title.isEmpty() ? "Portal" : title.substring(0, Math.min(100, title.length()));
    render = new WebView(activity);
    render.getSettings().setJavaScriptEnabled(false);
    render.getSettings().setAllowFileAccess(false);
    render.getSettings().setAllowContentAccess(false);
    render.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    render.setWebViewClient(new WebViewClient() {
      // Starts only one print job even when onPageFinished fires more than once.
      private boolean opened;

      // Only trusted GET requests reach the network; everything else gets an empty body.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return PortalPolicy.trusted(request.getUrl()) && "GET".equals(request.getMethod())
            ? null
            : new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
      }

      // Returning true blocks every navigation away from the loaded document.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }

      @Override public void onPageFinished(WebView view, String url) {
        // Ignores callbacks from a WebView that close has already destroyed or replaced.
        if (opened || render != view) return;
        opened = true;
        handler.removeCallbacks(timeout);
        var manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (manager == null) { failed(); return; }
        var delegate = view.createPrintDocumentAdapter(safeTitle);
        // Forwards each call to the WebView's adapter, and onFinish also calls close so the
        // WebView is destroyed once the print flow ends.
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
          @Override public void onStart() { delegate.onStart(); }
          @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
              CancellationSignal cancellation, LayoutResultCallback callback, Bundle metadata) {
            delegate.onLayout(oldAttributes, newAttributes, cancellation, callback, metadata);
          }
          @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
              CancellationSignal cancellation, WriteResultCallback callback) {
            delegate.onWrite(pages, destination, cancellation, callback);
          }
          @Override public void onFinish() { delegate.onFinish(); close(); }
        };
        var builder = new PrintAttributes.Builder();
        // Ticket printers: media width in mils, fixed length.
        if (paper == 58 || paper == 80) {
          // Width in mils is paper / 25.4 * 1000, so 58 gives 2283 and 80 gives 3150 after
          // rounding. Any other paper value leaves the media size to the print dialog.
          builder.setMediaSize(new PrintAttributes.MediaSize(
              "FZN_" + paper,
              "Ticket " + paper + " mm",
              (int) Math.round(paper / 25.4 * 1000),
              11_693));
          builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        }
        // Any exception from starting the job is reported through failed.
        try { manager.print(safeTitle, adapter, builder.build()); } catch (Exception discarded) { failed(); }
      }
    });
    // Fires only if the page never finished; the render check skips it after close.
    timeout = () -> { if (render != null) failed(); };
    handler.postDelayed(timeout, 30_000);
    render.loadDataWithBaseURL(base, html, "text/html", "UTF-8", null);
  }

  private void failed() {
    Toast.makeText(activity, "No se pudo preparar la impresión. Reintenta.", Toast.LENGTH_LONG).show();
    close();
  }

  /**
   * Each step checks for null, so repeated calls do nothing more.
   */
  void close() {
    if (timeout != null) handler.removeCallbacks(timeout);
    if (render != null) { render.stopLoading(); render.destroy(); render = null; }
  }
}
