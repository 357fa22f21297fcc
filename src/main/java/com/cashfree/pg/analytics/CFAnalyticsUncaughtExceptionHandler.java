package com.cashfree.pg.analytics;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.cf_analytics.crash.CFLoggedException;
import com.cashfree.pg.cf_analytics.crash.CFLoggedExceptionValues;
import com.cashfree.pg.cf_analytics.crash.CFStackTraceFrame;
import com.cashfree.pg.core.api.persistence.CFPersistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Reports crashes whose trace touches com.cashfree.pg, then passes every crash on to the handler
 * it replaced.
 */
public class CFAnalyticsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler rootHandler;
    private boolean isTracking = false;

    private CFAnalyticsUncaughtExceptionHandler() {
        // The previous handler must be read before registering this one, or it would capture
        // itself and recurse on every crash.
        rootHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private void exitSystem(Thread t, Throwable e) {
        // Passing on to the previous handler keeps the platform's normal crash behaviour. With no
        // previous handler the process exits with status 10.
        if(rootHandler != null) {
            rootHandler.uncaughtException(t, e);
        } else {
            System.exit(10);
        }
    }

    public void startExceptionTracking() {
        CFLoggerService.getInstance().d("CFAnalyticsUncaughtExceptionHandler", "startCapturing");

        isTracking = true;
    }

    public void stopExceptionTracking() {
        CFLoggerService.getInstance().d("CFAnalyticsUncaughtExceptionHandler", "stopCapturing");

        isTracking = false;
    }

    /**
     * Find the culprit, this is the module and the function name.
     * The module is taken from the last item of the stacktrace list.
     * @param cfLoggedExceptionValues stacktraces from where we fetch the info
     * @return the culprit in a string format
     */
    private String getCulprit(CFLoggedExceptionValues cfLoggedExceptionValues) {
        // Frames are stored outermost first, so the last one is where the exception was thrown,
        // giving for example "com.cashfree.pg.Foo in bar". Expects a non-empty frame list.
        int index = cfLoggedExceptionValues.getStacktraces().size() - 1;
        CFStackTraceFrame stackTraceFrame = cfLoggedExceptionValues.getStacktraces().get(index);

        return stackTraceFrame.getModule() + " in " + stackTraceFrame.getFunction();
    }

    /**
     * Converts a collection of loggable objects to {@linkplain JSONArray}
     * @param cfLoggedExceptionValues the loggable objects
     * @return the JSON array
     */
    private JSONArray listToJsonArray(List<CFLoggedExceptionValues> cfLoggedExceptionValues) {
        JSONArray jsonArray = new JSONArray();

        if(cfLoggedExceptionValues != null) {
            for (IConversion cfLoggedExceptionValue : cfLoggedExceptionValues) {
                jsonArray.put(cfLoggedExceptionValue.toJSON());
            }
        }

        return jsonArray;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if(isTracking) {
            long threadId = t.getId();
            boolean traceContainsCashfree = false;
            List<CFLoggedExceptionValues> cfExceptionValuesList = new ArrayList<>();

            // Walk the exception and all of its causes.
            Throwable cause = e;
            while(cause != null) {
                List<CFStackTraceFrame> cfStackTraceFrames = new ArrayList<>();

                for(StackTraceElement stackTraceElement : cause.getStackTrace()) {
                    CFStackTraceFrame cfStackTraceFrame = new CFStackTraceFrame(
                            stackTraceElement.getMethodName(),
                            stackTraceElement.getClassName(),
                            stackTraceElement.getFileName(),
                            stackTraceElement.getFileName(),
                            stackTraceElement.getLineNumber()
                    );

                    // One matching frame in any cause makes the whole crash reportable.
                    if(cfStackTraceFrame.getModule().contains("com.cashfree.pg")) {
                        traceContainsCashfree = true;
                        cfStackTraceFrame.setInApp(true);
                    }

                    cfStackTraceFrames.add(cfStackTraceFrame);
                }

                // stack frames are reported innermost first, reverse them
                Collections.reverse(cfStackTraceFrames);

                CFLoggedExceptionValues cfLoggedExceptionValues = new CFLoggedExceptionValues(
                        cause.getClass().getSimpleName(),
                        cause.getMessage(),
                        cause.getClass().getPackage() != null ? cause.getClass().getPackage().getName(): "unknown",
                        cfStackTraceFrames,
                        threadId
                );

                // add the exception to the list
                cfExceptionValuesList.add(cfLoggedExceptionValues);

                // get our cause and repeat the process again.
                cause = cause.getCause();
            }

            // Without a stored token no event is built, even for a matching trace.
            String token = CFPersistence.getInstance().getToken();

            // if we have a cashfree package in trace then only create an exception
            if(traceContainsCashfree && token != null) {
                // The list runs from the outer exception to its causes, so the last entry is the
                // root cause.
                int lastElementIndex = cfExceptionValuesList.size() - 1;
                CFLoggedExceptionValues lastElement = cfExceptionValuesList.get(lastElementIndex);

                // mark the innermost cause as unhandled
                lastElement.setHandled(false);

                CFLoggedException cfLoggedException = new CFLoggedException(
                        token,
                        listToJsonArray(cfExceptionValuesList).toString(),
                        Level.fatal.name(),
                        getCulprit(lastElement),
                        System.currentTimeMillis()
                );

                // The crash is handed on once its row is written: the previous handler ends the
                // process, and the insert runs on the database thread.
                AnalyticsUtil.addExceptionEvent(cfLoggedException, () -> exitSystem(t, e));
                return;
            }
        }
        // When nothing was recorded the crash is handed on at once, so it is never swallowed.
        exitSystem(t, e);
    }

    /**
     * Class initialisation creates the instance lazily and exactly once on first getInstance.
     */
    private static class InstanceHolder {
        public static final CFAnalyticsUncaughtExceptionHandler INSTANCE = new CFAnalyticsUncaughtExceptionHandler();
    }

    public static CFAnalyticsUncaughtExceptionHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
