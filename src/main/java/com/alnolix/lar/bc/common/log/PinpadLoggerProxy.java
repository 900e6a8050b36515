/*
 * Decorates a Pinpad so that each operation except check and setProperties is traced on the logger
 * named "Pinpad" with its arguments, its result, or its thrown exception, which is rethrown
 * unchanged. Calls that take a PinpadOutputHandler pass the delegate a
 * PinpadOutputHandlerLoggerProxy in its place, so results delivered to that handler are traced and
 * masked there. getPIN and encryptBuffer log a copy of the input in which a fixed-position field
 * is swapped for the masked form from a shared SecureMode. The delegate still receives the
 * original input in both cases.
 */
package com.alnolix.lar.bc.common.log;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.larlib.secure.SecureMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinpadLoggerProxy extends Pinpad {

    private static final Logger LOG = LoggerFactory.getLogger("Pinpad");

    /**
     * Shared by all proxies; it produces the masked text that is put into the logged inputs of
     * getPIN and encryptBuffer.
     */
    private static SecureMode masker = SecureMode.build();

    public static Pinpad wrap(Pinpad pinpad) {
        return new PinpadLoggerProxy(pinpad);
    }

    /**
     * The real pinpad; every override ends in exactly one call on it.
     */
    private final Pinpad pp;

    private PinpadLoggerProxy(Pinpad pp) {
        this.pp = pp;
    }

    @Override
    public boolean check() {
        return this.pp.check();
    }

    @Override
    public int setProperties(String key, Object value) {
        return this.pp.setProperties(key, value);
    }

    @Override
    public int open() {
        LOG.trace("pp.open()");
        try {
            int out = this.pp.open();
            LOG.trace("pp.open = {}", out);
            return out;
        } catch (Throwable e) {
            // Because the method declares no throws clause, the try body can throw only unchecked
            // exceptions, and Java's precise rethrow lets the caught Throwable be thrown again as
            // the same object.
            LOG.trace("pp.open thrown ", e);
            throw e;
        }
    }

    @Override
    public int close() {
        LOG.trace("pp.close()");
        try {
            int out = this.pp.close();
            LOG.trace("pp.close = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.close thrown ", e);
            throw e;
        }
    }

    /**
     * Both close overloads log their exit under the same text "pp.close", so only the entry line,
     * which carries the input, tells them apart.
     */
    @Override
    public int close(String input) {
        LOG.trace("pp.close(input = [{}])", input);
        try {
            int out = this.pp.close(input);
            LOG.trace("pp.close = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.close thrown ", e);
            throw e;
        }
    }

    @Override
    public void abort() {
        LOG.trace("pp.abort()");
        try {
            this.pp.abort();
            LOG.trace("pp.abort");
            return;
        } catch (Throwable e) {
            LOG.trace("pp.abort thrown ", e);
            throw e;
        }
    }

    @Override
    public PinpadOutput getInfo(String input) {
        LOG.trace("pp.getInfo(input = [{}])", input);
        try {
            PinpadOutput out = this.pp.getInfo(input);
            LOG.trace("pp.getInfo = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.getInfo thrown ", e);
            throw e;
        }
    }

    @Override
    public int removeCard(String input, PinpadOutputHandler outputHandler) {
        // The entry line shows the caller's own handler, but the delegate receives a fresh wrapper
        // around it; a new wrapper is made on every call, so no state carries over between calls.
        LOG.trace("pp.removeCard(input = [{}], outputHandler = [{}])", input, outputHandler);
        try {
            int out = pp.removeCard(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
            LOG.trace("pp.removeCard = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.removeCard thrown ", e);
            throw e;
        }
    }

    @Override
    public int resumeGetCard() {
        // Takes no arguments and logs only the result code.
        LOG.trace("pp.resumeGetCard()");
        try {
            int out = this.pp.resumeGetCard();
            LOG.trace("pp.resumeGetCard = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.resumeGetCard thrown ", e);
            throw e;
        }
    }

    @Override
    public int getCard(String input, PinpadOutputHandler outputHandler) {
        LOG.trace("pp.getCard(input = [{}], outputHandler = [{}])", input, outputHandler);
        try {
            int out = pp.getCard(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
            LOG.trace("pp.getCard = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.getCard thrown ", e);
            throw e;
        }
    }

    /**
     * Both goOnChip overloads wrap the handler the same way; the four-argument form also logs the
     * two tag lists verbatim.
     */
    @Override
    public int goOnChip(String input, PinpadOutputHandler outputHandler) {
        LOG.trace("pp.goOnChip(input = [{}], outputHandler = [{}])", input, outputHandler);
        try {
            int out = pp.goOnChip(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
            LOG.trace("pp.goOnChip = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.goOnChip thrown ", e);
            throw e;
        }
    }

    @Override
    public int goOnChip(String input, String tags, String tagsOpt, PinpadOutputHandler outputHandler) {
        LOG.trace("pp.goOnChip(input = [{}], tags = [{}], tagsOpt = [{}], outputHandler = [{}])", input, tags, tagsOpt, outputHandler);
        try {
            int out = pp.goOnChip(input, tags, tagsOpt, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
            LOG.trace("pp.goOnChip = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.goOnChip thrown ", e);
            throw e;
        }
    }

    /**
     * The returned PinpadOutput is logged unmasked through its toString, unlike results that reach
     * a wrapped handler.
     */
    @Override
    public PinpadOutput finishChip(String input) {
        LOG.trace("pp.finishChip(input = [{}])", input);
        try {
            PinpadOutput out = this.pp.finishChip(input);
            LOG.trace("pp.finishChip = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.finishChip thrown ", e);
            throw e;
        }
    }

    @Override
    public PinpadOutput finishChip(String input, String tags) {
        LOG.trace("pp.finishChip(input = [{}], tags = [{}])", input, tags);
        try {
            PinpadOutput out = this.pp.finishChip(input, tags);
            LOG.trace("pp.finishChip = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.finishChip thrown ", e);
            throw e;
        }
    }

    /**
     * Bounds of the field masked in getPIN's logged input: substring takes indices 37 through 55,
     * a 19-character slot.
     */
    private static final int GPN_PAN_START = 37;
    private static final int GPN_PAN_END = 56;

    @Override
    public int getPIN(String input, PinpadOutputHandler outputHandler) {

        // Input shorter than 56 characters makes substring throw here, before anything is logged
        // or sent to the delegate. trim drops padding, so a 16-digit value followed by three
        // spaces yields a 16-character pan to search for.
        String pan = input.substring(GPN_PAN_START, GPN_PAN_END).trim();
        // replace changes every occurrence of those characters anywhere in the input, not only the
        // field. If the field is blank, pan is empty, and replacing an empty string inserts the
        // masked value between every pair of characters.
        String maskedInput = input.replace(pan, masker.protect(pan, true));

        // Only the masked copy is logged; the delegate call below still gets the untouched input.
        LOG.trace("pp.getPIN(input = [{}], outputHandler = [{}])", maskedInput, outputHandler);
        try {
            int out = pp.getPIN(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
            LOG.trace("pp.getPIN = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.getPIN thrown ", e);
            throw e;
        }
    }

    @Override
    public int display(String input) {
        // display, displayEx and the table-load calls log their input verbatim, with no masking.
        LOG.trace("pp.display(input = [{}])", input);
        try {
            int out = pp.display(input);
            LOG.trace("pp.display = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.display thrown ", e);
            throw e;
        }
    }

    @Override
    public int displayEx(String input) {
        LOG.trace("pp.displayEx(input = [{}])", input);
        try {
            int out = pp.displayEx(input);
            LOG.trace("pp.displayEx = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.displayEx thrown ", e);
            throw e;
        }
    }

    @Override
    public int checkEvent(String input, PinpadOutputHandler outputHandler) {
        LOG.trace("pp.checkEvent(input = [{}], outputHandler = [{}])", input, outputHandler);
        try {
            // Events sent to the handler pass through the wrapper, whose masking covers outputs
            // with command "CKE" or "GCR".
            int out = pp.checkEvent(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
            LOG.trace("pp.checkEvent = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.checkEvent thrown ", e);
            throw e;
        }
    }

    /**
     * Bounds of encryptBuffer's masked field: indices 35 through 50, exactly 16 characters, used
     * without trimming.
     */
    private static final int ENB_DATA_START = 35;
    private static final int ENB_DATA_END = 51;

    @Override
    public PinpadOutput encryptBuffer(String input) {

        String maskedInput = input;

        // Only inputs starting with "1" are masked, and any other input is logged unchanged. For
        // such an input shorter than 51 characters, substring throws before the delegate is
        // called.
        if (input.startsWith("1")) {
            String data = input.substring(ENB_DATA_START, ENB_DATA_END);
            maskedInput = input.replace(data, masker.protect(data, true));
        }

        LOG.trace("pp.encryptBuffer(input = [{}])", maskedInput);
        try {
            // The unmasked input is what reaches the pinpad; masking affects only the log line
            // above.
            PinpadOutput out = this.pp.encryptBuffer(input);
            LOG.trace("pp.encryptBuffer = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.encryptBuffer thrown ", e);
            throw e;
        }
    }

    @Override
    public PinpadOutput getDUKPT(String input) {
        // getDUKPT, getTimeStamp and defineWKPAN log both input and result unmasked.
        LOG.trace("pp.getDUKPT(input = [{}])", input);
        try {
            PinpadOutput out = this.pp.getDUKPT(input);
            LOG.trace("pp.getDUKPT = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.getDUKPT thrown ", e);
            throw e;
        }
    }

    @Override
    public PinpadOutput getTimeStamp(String input) {
        LOG.trace("pp.getTimeStamp(input = [{}])", input);
        try {
            PinpadOutput out = this.pp.getTimeStamp(input);
            LOG.trace("pp.getTimeStamp = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.getTimeStamp thrown ", e);
            throw e;
        }
    }

    @Override
    public int tableLoadInit(String input) {
        // Table loading is three separate calls, each traced on its own; the proxy keeps no state
        // between them and does not check their order.
        LOG.trace("pp.tableLoadInit(input = [{}])", input);
        try {
            int out = pp.tableLoadInit(input);
            LOG.trace("pp.tableLoadInit = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.tableLoadInit thrown ", e);
            throw e;
        }
    }

    @Override
    public int tableLoadRec(String input) {
        LOG.trace("pp.tableLoadRec(input = [{}])", input);
        try {
            int out = pp.tableLoadRec(input);
            LOG.trace("pp.tableLoadRec = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.tableLoadRec thrown ", e);
            throw e;
        }
    }

    @Override
    public int tableLoadEnd() {
        LOG.trace("pp.tableLoadEnd()");
        try {
            int out = pp.tableLoadEnd();
            LOG.trace("pp.tableLoadEnd = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.tableLoadEnd thrown ", e);
            throw e;
        }
    }

    @Override
    public PinpadOutput defineWKPAN(String input) {
        LOG.trace("pp.defineWKPAN(input = [{}])", input);
        try {
            PinpadOutput out = this.pp.defineWKPAN(input);
            LOG.trace("pp.defineWKPAN = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.defineWKPAN thrown ", e);
            throw e;
        }
    }

    @Override
    public int genericCmd(String input, PinpadOutputHandler outputHandler) {
        // genericCmd and chipDirect log the command string verbatim, whatever it carries.
        LOG.trace("pp.genericCmd(input = [{}], outputHandler = [{}])", input, outputHandler);
        try {
            int out = pp.genericCmd(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
            LOG.trace("pp.genericCmd = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.genericCmd thrown ", e);
            throw e;
        }
    }

    @Override
    public int chipDirect(String input, PinpadOutputHandler outputHandler) {
        LOG.trace("pp.chipDirect(input = [{}], outputHandler = [{}])", input, outputHandler);
        try {
            int out = pp.chipDirect(input, PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
            LOG.trace("pp.chipDirect = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.chipDirect thrown ", e);
            throw e;
        }
    }

    @Override
    public int getKey(PinpadOutputHandler outputHandler) {
        // Takes only a handler, which is wrapped like the handlers of the other calls.
        LOG.trace("pp.getKey(outputHandler = [{}])", outputHandler);
        try {
            int out = pp.getKey(PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
            LOG.trace("pp.getKey = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.getKey thrown ", e);
            throw e;
        }
    }

    @Override
    public int changeParameter(String input) {
        LOG.trace("pp.changeParameter(input = [{}])", input);
        try {
            int out = pp.changeParameter(input);
            LOG.trace("pp.changeParameter = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.changeParameter thrown ", e);
            throw e;
        }
    }

    @Override
    public int ownerLock1(String input) {
        // The three ownerLock calls are traced independently; the proxy holds nothing that links
        // the steps.
        LOG.trace("pp.ownerLock1(input = [{}])", input);
        try {
            int out = pp.ownerLock1(input);
            LOG.trace("pp.ownerLock1 = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.ownerLock1 thrown ", e);
            throw e;
        }
    }

    @Override
    public int ownerLock2(PinpadOutputHandler outputHandler) {
        LOG.trace("pp.ownerLock2(outputHandler = [{}])", outputHandler);
        try {
            int out = pp.ownerLock2(PinpadOutputHandlerLoggerProxy.wrap(outputHandler));
            LOG.trace("pp.ownerLock2 = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.ownerLock2 thrown ", e);
            throw e;
        }
    }

    @Override
    public int ownerLock3(String input) {
        LOG.trace("pp.ownerLock3(input = [{}])", input);
        try {
            int out = this.pp.ownerLock3(input);
            LOG.trace("pp.ownerLock3 = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("pp.ownerLock3 thrown ", e);
            throw e;
        }
    }

}
