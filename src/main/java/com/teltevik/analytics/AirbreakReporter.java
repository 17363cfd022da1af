/*
 * Turns a tag, message and optional throwable into an XML notice string and starts
 * TeltevikAnalyticsService with ACTION_ENQUEUE_AIRBREAK, carrying the notice as
 * SERIALIZED_EVENT_KEY. The shared static sContext supplies both the service intent and the
 * package name inside the notice. forceInit therefore has to run before notify.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.teltevik.analytics.service.TeltevikAnalyticsService;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/**
 * Builds Airbreak (Airbrake API 2.3 XML) notices and hands them to TeltevikAnalyticsService, which
 * stores them and sends them to the airbreak endpoint.
 */
public class AirbreakReporter {

    private static Context sContext;

    public static void forceInit(Context context) {
        // Keeps the application context when there is one, so the static field does not hold an
        // activity.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isInit() {
        return sContext != null;
    }

    public static void notify(String tag, String message, Throwable error) {
        String notice;
        try {
            notice = buildNotice(tag, message, error);
        } catch (IOException e) {
            // Serializer failures are rethrown unchecked, so callers of notify need no throws
            // clause.
            throw new UncheckedIOException(e);
        }
        Intent intent = new Intent(sContext, TeltevikAnalyticsService.class);
        intent.setAction(TeltevikAnalyticsService.ACTION_ENQUEUE_AIRBREAK);
        intent.putExtra(TeltevikAnalyticsService.SERIALIZED_EVENT_KEY, notice);
        sContext.startService(intent);
    }

    private static String buildNotice(String tag, String message, Throwable error) throws IOException {
        StringWriter writer = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", null);
        xml.startTag(null, "notice").attribute(null, "version", "2.3");
        text(xml, "api-key", TeltevikPrivateConfig.getInstance().appId);
        xml.startTag(null, "notifier");
        text(xml, "name", "Teltevik Android SDK");
        text(xml, "version", TeltevikServiceUtils.SDK_VERSION);
        // The notifier url element carries the host app's package name.
        text(xml, "url", sContext.getPackageName());
        xml.endTag(null, "notifier");

        xml.startTag(null, "error");
        // Without a throwable, the tag stands in for the error class.
        text(xml, "class", error != null ? error.getClass().getName() : tag);
        // Example: tag "Net", message "timeout" and an exception give "Net: timeout (" followed by
        // the exception's toString and ")".
        text(xml, "message", tag + ": " + message + (error != null ? " (" + error + ")" : ""));
        xml.startTag(null, "backtrace");
        StackTraceElement[] trace = error != null ? error.getStackTrace() : new StackTraceElement[0];
        // With no throwable or an empty stack trace, a single line is written with the tag as
        // method and file and 0 as number, so the backtrace always has at least one line.
        if (trace.length == 0) {
            line(xml, tag, tag, 0);
        }
        for (StackTraceElement element : trace) {
            // Each frame becomes one line element, using the class name joined by a dot to the
            // method name.
            line(xml, element.getClassName() + "." + element.getMethodName(), element.getFileName(), element.getLineNumber());
        }
        xml.endTag(null, "backtrace");
        xml.endTag(null, "error");

        xml.startTag(null, "server-environment");
        text(xml, "environment-name", "production");
        text(xml, "app-version", TeltevikServiceUtils.SDK_VERSION);
        xml.endTag(null, "server-environment");
        xml.endTag(null, "notice");
        xml.endDocument();
        return writer.toString();
    }

    private static void text(XmlSerializer xml, String name, String value) throws IOException {
        // A null value is written as an empty element rather than being left out.
        xml.startTag(null, name).text(value == null ? "" : value).endTag(null, name);
    }

    private static void line(XmlSerializer xml, String method, String file, int number) throws IOException {
        // A frame without a file name gets an empty file attribute.
        xml.startTag(null, "line").attribute(null, "method", method)
                .attribute(null, "file", file == null ? "" : file)
                .attribute(null, "number", String.valueOf(number)).endTag(null, "line");
    }
}
