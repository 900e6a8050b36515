/*
 * Wraps a PinpadOutputHandler so that each result is traced on the logger named
 * "PinpadOutputHandler" before being passed on. When the result code is 0, card numbers inside GCR
 * and CKE output are found at fixed character offsets. They are replaced with the SecureMode
 * masked form in a copy used only for the log line.
 */
package com.alnolix.lar.bc.common.log;

import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.secure.SecureMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinpadOutputHandlerLoggerProxy implements PinpadOutputHandler {

    private static final Logger LOG = LoggerFactory.getLogger("PinpadOutputHandler");
    private static final SecureMode masker = SecureMode.build();

    public static PinpadOutputHandler wrap(PinpadOutputHandler outputHandler) {
        return new PinpadOutputHandlerLoggerProxy(outputHandler);
    }

    private final PinpadOutputHandler handler;

    private PinpadOutputHandlerLoggerProxy(PinpadOutputHandler handler) {
        this.handler = handler;
    }

    /**
     * CKE track windows; substring end indices are exclusive, so track 1 spans 3..78 (76 chars),
     * track 2 spans 81..117 (37) and track 3 spans 121..224 (104).
     */
    private static final int CKE_TRK1_START = 3;
    private static final int CKE_TRK1_END = 79;
    private static final int CKE_TRK2_START = 81;
    private static final int CKE_TRK2_END = 118;
    private static final int CKE_TRK3_START = 121;
    private static final int CKE_TRK3_END = 225;

    /**
     * GCR track windows are the CKE ones shifted by 8; for example, track 1 starts at 3+8=11 and
     * ends at 79+8=87.
     */
    private static final int GCR_TRK1_START = 11;
    private static final int GCR_TRK1_END = 87;
    private static final int GCR_TRK2_START = 89;
    private static final int GCR_TRK2_END = 126;
    private static final int GCR_TRK3_START = 129;
    private static final int GCR_TRK3_END = 233;

    /**
     * Chip PAN field for GCR output, indices 235..253 (19 characters), trimmed before use.
     */
    private static final int GCR_PAN_START = 235;
    private static final int GCR_PAN_END = 254;


    private boolean isEMV(PinpadOutput output) {
        return output.getCommand().equals("GCR") && output.getOutput().startsWith("03");
    }

    /**
     * && binds tighter than ||, so this reads (CKE and starts with "1") or (GCR and starts with
     * "00", "05" or "06"); GCR output starting with "03" goes to isEMV instead.
     */
    private boolean isMagnetic(PinpadOutput output) {
        return output.getCommand().equals("CKE") && output.getOutput().startsWith("1") ||
                output.getCommand().equals("GCR") && (
                output.getOutput().startsWith("00") || output.getOutput().startsWith("05") || output.getOutput().startsWith("06"));
    }


    @Override
    public void onPinpadResult(PinpadOutput output) {

        // Card numbers are masked only in the logged copy; the handler still receives the original output.
        PinpadOutput maskedOut = output;

        // Results with a non-zero code are logged as received, without masking.
        if (output.getResultCode() == 0) {

            // A successful EMV output shorter than 254 characters, or a magnetic GCR or CKE output
            // shorter than 233 or 225, makes substring throw before the handler is called.
            String data = output.getOutput();

            if (isEMV(output)) {
                String pan = data.substring(GCR_PAN_START, GCR_PAN_END).trim();
                data = data.replace(pan, masker.protect(pan, true));
            } else if (isMagnetic(output)) {
                // extractPAN may return null, and that track is then left as it is; tracks 2 and 3
                // are cut from data after the earlier replacements.
                String track1pan = StringUtils.extractPAN(
                        output.getCommand().equals("GCR") ? data.substring(GCR_TRK1_START, GCR_TRK1_END) : data.substring(CKE_TRK1_START, CKE_TRK1_END),
                        1);
                if (track1pan != null) {
                    data = data.replace(track1pan, masker.protect(track1pan, true));
                }

                String track2pan = StringUtils.extractPAN(
                        output.getCommand().equals("GCR") ? data.substring(GCR_TRK2_START, GCR_TRK2_END) : data.substring(CKE_TRK2_START, CKE_TRK2_END),
                        2);
                if (track2pan != null) {
                    data = data.replace(track2pan, masker.protect(track2pan, true));
                }

                String track3pan = StringUtils.extractPAN(
                        output.getCommand().equals("GCR") ? data.substring(GCR_TRK3_START, GCR_TRK3_END) : data.substring(CKE_TRK3_START, CKE_TRK3_END),
                        3);
                if (track3pan != null) {
                    data = data.replace(track3pan, masker.protect(track3pan, true));
                }

            }

            // The fresh PinpadOutput keeps the command and result code; when the output is neither
            // EMV nor magnetic, data is unchanged but a copy is still made.
            maskedOut = new PinpadOutput(output.getCommand(), data, output.getResultCode());
        }

        LOG.trace("handler.onPinpadResult(output = [{}])", maskedOut);
        try {
            handler.onPinpadResult(output);
            LOG.trace("handler.onPinpadResult");
        } catch (Throwable e) {
            LOG.trace("handler.onPinpadResult thrown ", e);
            throw e;
        }
    }

}
