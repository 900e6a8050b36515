// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.printer;

import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The printer: startPrint writes each image of the job as a PNG file into the folder named by the
 * system property "usdk.printer.dir" (default: java.io.tmpdir/usdk-printer), then calls onFinish.
 * Spacing, alignment and line feeds are not kept.
 */
public class PrinterStandIn extends UPrinter.Stub {

    private final List<byte[]> job = new ArrayList<>();
    private final List<File> files = new ArrayList<>();

    /** Host: the image files printed so far, oldest first. */
    public synchronized List<File> files() {
        return new ArrayList<>(files);
    }

    @Override
    public void setYSpace(int space) {
    }

    @Override
    public synchronized void addImage(int align, byte[] png) {
        job.add(png);
    }

    @Override
    public void feedLine(int lines) {
    }

    @Override
    public void startPrint(OnPrintListener listener) throws RemoteException {
        File dir = new File(System.getProperty("usdk.printer.dir",
                new File(System.getProperty("java.io.tmpdir"), "usdk-printer").getPath()));
        synchronized (this) {
            try {
                Files.createDirectories(dir.toPath());
                for (byte[] png : job) {
                    File file = new File(dir, "print-" + (files.size() + 1) + ".png");
                    Files.write(file.toPath(), png);
                    files.add(file);
                }
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            } finally {
                job.clear();
            }
        }
        listener.onFinish();
    }
}
