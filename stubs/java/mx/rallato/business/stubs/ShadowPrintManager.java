/*
 * Stand-in for Android's print service, which Robolectric does not run. A job handed to
 * PrintManager.print is run as the print spooler would, after the call returns: the adapter's
 * onStart, onLayout with the job's attributes, onWrite into a file, and onFinish. Each job that
 * was written is kept with its name, attributes and bytes.
 */
package mx.rallato.business.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    private static final List<Job> jobs = new ArrayList<>();

    public static final class Job {
        public final String name;
        public final PrintAttributes attributes;
        public final byte[] document;

        Job(String name, PrintAttributes attributes, byte[] document) {
            this.name = name;
            this.attributes = attributes;
            this.document = document;
        }
    }

    /** The jobs written so far, oldest first. */
    public static List<Job> jobs() {
        return jobs;
    }

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        // No print dialog is shown, unlike Android: the job runs once the main looper idles, with
        // the caller's attributes as they are rather than ones a user picked.
        new Handler(Looper.getMainLooper()).post(() -> run(name, adapter, attributes));
        // Android returns the PrintJob it queued; this stub gives null.
        return null;
    }

    private static void run(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        write(name, adapter, attributes);
                    }
                    @Override public void onLayoutFailed(CharSequence error) { adapter.onFinish(); }
                    @Override public void onLayoutCancelled() { adapter.onFinish(); }
                }, new Bundle());
    }

    private static void write(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        try {
            File output = File.createTempFile("print-job", ".out");
            output.deleteOnExit();
            ParcelFileDescriptor destination = ParcelFileDescriptor.open(output,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) {
                            try {
                                destination.close();
                                jobs.add(new Job(name, attributes, Files.readAllBytes(output.toPath())));
                            } catch (IOException ignored) {
                                // A job whose file cannot be read back was not printed.
                            }
                            adapter.onFinish();
                        }
                        @Override public void onWriteFailed(CharSequence error) { adapter.onFinish(); }
                        @Override public void onWriteCancelled() { adapter.onFinish(); }
                    });
        } catch (IOException error) {
            adapter.onFinish();
        }
    }

    @Resetter
    public static void reset() {
        jobs.clear();
    }
}
