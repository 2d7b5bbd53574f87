// Stand-in of the Paper API for NorneNix: prints the server's log records as console lines.
package org.bukkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Turns each log record into one "[HH:mm:ss LEVEL]: message" line, adding any stack trace, and
 * stores it through the server's addLogLine.
 */
final class ConsoleLogHandler extends Handler {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Server server;

    ConsoleLogHandler(Server server) {
        this.server = server;
    }

    @Override
    public void publish(LogRecord record) {
        String message = record.getMessage();
        if (record.getParameters() != null && record.getParameters().length > 0) {
            message = MessageFormat.format(message, record.getParameters());
        }
        StringBuilder line = new StringBuilder();
        line.append('[').append(LocalTime.now().format(TIME)).append(' ').append(record.getLevel().getName()).append("]: ").append(message);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
        }
        server.addLogLine(line.toString());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
