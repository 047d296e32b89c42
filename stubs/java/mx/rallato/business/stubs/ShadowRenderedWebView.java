/*
 * Stand-in for the WebView renderer's printing, which Robolectric does not have
 * (createPrintDocumentAdapter gives null there). Its adapter lays out the document last loaded with
 * loadDataWithBaseURL as one page and writes that document as it was given, without rendering it.
 * lastDocument() is the view that loaded it, so that the WebView's part (onPageFinished) can be
 * played on its client.
 */
package mx.rallato.business.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRenderedWebView extends ShadowWebView {
    private static WebView lastDocument;
    @RealObject private WebView view;

    public static WebView lastDocument() {
        return lastDocument;
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        lastDocument = view;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        byte[] document = getLastLoadDataWithBaseURL() == null ? new byte[0]
                : getLastLoadDataWithBaseURL().data.getBytes(StandardCharsets.UTF_8);
        return new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellation, LayoutResultCallback callback, Bundle metadata) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(),
                        !newAttributes.equals(oldAttributes));
            }

            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancellation, WriteResultCallback callback) {
                try (FileOutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                    output.write(document);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException error) {
                    callback.onWriteFailed(error.getMessage());
                }
            }
        };
    }
}
