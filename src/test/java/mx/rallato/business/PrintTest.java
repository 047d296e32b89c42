/*
 * Tests printHtml. The bridge accepts the HTML at once and renders it in an off-screen WebView,
 * which the test finishes with pageFinished. The job then goes to the print manager stub, which
 * records its name, attributes and document. Only one print runs at a time, so each step frees the
 * current one by finishing its page or letting its timeout pass; clearJobs empties the stub after
 * each test.
 */
package mx.rallato.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.PrintAttributes;
import android.webkit.WebView;

import java.time.Duration;

import mx.rallato.business.stubs.ShadowPrintManager;
import mx.rallato.business.stubs.ShadowRenderedWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PrintTest extends Launch {
    JSONObject print(String html, String fields) throws Exception {
        return post("{\"id\":\"p\",\"type\":\"printHtml\",\"html\":\"" + html + "\"" + fields + "}");
    }

    /** The WebView's part: the off-screen page finishes loading. */
    static void pageFinished() {
        // Always the most recently created off-screen page, so this finishes the print started
        // last.
        WebView page = ShadowRenderedWebView.lastDocument();
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        idle();
    }

    @After
    public void clearJobs() {
        ShadowPrintManager.reset();
    }

    @Test
    public void printHtmlPrintsTicketsAndPagesOneAtATime() throws Exception {
        JSONObject reply = print("<p>Ticket</p>", ",\"title\":\"Venta 12\",\"paperWidthMm\":80");
        // accepted true with printed false: the reply comes before the page has been rendered.
        assertEquals("{\"replyTo\":\"p\",\"accepted\":true,\"printed\":false,\"ok\":true}", reply.toString());
        assertEquals("Termina o cancela la impresión anterior.", print("<p>Otro</p>", "").get("error"));
        pageFinished();
        ShadowPrintManager.Job ticket = ShadowPrintManager.jobs().get(0);
        assertEquals("Venta 12", ticket.name);
        // paperWidthMm 80 becomes a custom media size named FZN_80. 80 mm is 80 / 25.4 ≈ 3.1496
        // inches, which rounds to 3150 mils. The ticket has no margins.
        assertEquals("FZN_80", ticket.attributes.getMediaSize().getId());
        assertEquals(3150, ticket.attributes.getMediaSize().getWidthMils());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, ticket.attributes.getMinMargins());
        assertEquals("<p>Ticket</p>", new String(ticket.document));
        assertTrue(shadowOf(ShadowRenderedWebView.lastDocument()).wasDestroyCalled());
        // A baseUrl outside the portal is replaced by the portal root. Without a title or paper
        // width, the job takes the default name and leaves media size and margins unset.
        print("<p>Hoja</p>", ",\"baseUrl\":\"https://other.example/x\"");
        assertEquals("https://portal.example/", shadowOf(ShadowRenderedWebView.lastDocument())
                .getLastLoadDataWithBaseURL().baseUrl);
        pageFinished();
        ShadowPrintManager.Job page = ShadowPrintManager.jobs().get(1);
        assertEquals("Nordel", page.name);
        assertNull(page.attributes.getMediaSize());
        assertNull(page.attributes.getMinMargins());
    }

    @Test
    public void oversizedDocumentsAndStalledPagesEnd() throws Exception {
        // 2,000,001 characters is just over the size the bridge accepts for the HTML.
        assertEquals("El documento es demasiado grande.", print("x".repeat(2_000_001), "").get("error"));
        print("<p>Nunca</p>", "");
        // A page that never finishes is given up within 30 seconds of looper time. That shows a
        // toast and frees the slot, but produces no job.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("No se pudo preparar la impresión. Reintenta.", ShadowToast.getTextOfLatestToast());
        assertEquals(true, print("<p>Ahora</p>", "").get("ok"));
        assertEquals(0, ShadowPrintManager.jobs().size());
    }
}
