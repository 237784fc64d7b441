/*
 * Writes messages to rolling log files through logback behind SLF4J. Building an instance resets
 * the global logback context and attaches a rolling file appender to the root logger. Because of
 * this, the first getInstance call fixes the log directory under its Context's files dir. log maps
 * Android priority constants to SLF4J levels.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingService {

    private static final String TAG = "IONIC_PLUGIN";

    private static LoggingService instance;

    /**
     * Obtained when the class loads, before configureLogger runs. Its messages reach the file
     * through the root logger's appender, which is added later.
     */
    private static Logger mLogger = LoggerFactory.getLogger(LoggingService.class);

    private static final String LOG_PREFIX = "offline-logs";

    /**
     * This constructor is public, so calling it directly configures logging again: it resets the
     * context and replaces the appenders.
     */
    public LoggingService(@NonNull Context context) {
        String logDirectory = context.getFilesDir() + "/logs";
        configureLogger(logDirectory);
    }

    public static synchronized LoggingService getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new LoggingService(context);
        }
        return instance;
    }

    private void configureLogger(String logDirectory) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.reset();

        // creating rolling file appender
        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setContext(loggerContext);
        fileAppender.setAppend(true);
        // this is where the most recent logs will end up
        fileAppender.setFile(logDirectory + "/" + LOG_PREFIX + "-" + "latest.txt");

        // A roll happens when the active file reaches 1MB or the day changes. %i counts the
        // size-based rolls within one day.
        SizeAndTimeBasedFNATP<ILoggingEvent> triggeringPolicy = new SizeAndTimeBasedFNATP<>();
        triggeringPolicy.setContext(loggerContext);
        triggeringPolicy.setMaxFileSize(FileSize.valueOf("1MB"));

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setFileNamePattern(logDirectory + "/" + LOG_PREFIX + "." + "%d{yyyy-MM-dd}." + "%i.txt");
        // keep 60 days' worth of history
        rollingPolicy.setMaxHistory(60);
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(triggeringPolicy);
        rollingPolicy.setParent(fileAppender);
        // The policy is started only after its parent and triggering policy are set, and before
        // the appender starts.
        rollingPolicy.start();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        // Timestamps use a fixed time zone rather than the device's zone. Each line holds the
        // time, level, thread and message.
        encoder.setPattern("%d{HH:mm:ss.SSS, Asia/Kolkata} %level %thread %msg%n");
        encoder.start();

        fileAppender.setRollingPolicy(rollingPolicy);
        fileAppender.setEncoder(encoder);
        fileAppender.start();

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(Level.DEBUG);
        rootLogger.addAppender(fileAppender);

        // Prints logback's internal status messages, which show any configuration errors, to
        // standard output.
        StatusPrinter.print(loggerContext);
    }

    void log(int priority, String tag, String message) {
        // VERBOSE returns early. Priorities the switch does not list, such as Log.ASSERT, are
        // dropped as well.
        if (priority == Log.VERBOSE) {
            return;
        }

        String msg = tag + ": " + message;

        switch (priority) {
            case Log.DEBUG:
                mLogger.debug(msg);
                break;
            case Log.INFO:
                mLogger.info(msg);
                break;
            case Log.WARN:
                mLogger.warn(msg);
                break;
            case Log.ERROR:
                mLogger.error(msg);
                break;
        }

    }

}
