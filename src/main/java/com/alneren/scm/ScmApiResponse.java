/*
 * Builds Stapler HTTP responses for form submissions and API calls, choosing between a plain
 * status code and a small HTML page whose script updates the browser window. Both factory methods
 * return anonymous responses that decide only when generated, by checking the request for a crumb
 * parameter. Form posts get a redirect, a notification or a reload; other callers get 200, or 400
 * with the message in a header.
 */
package com.alneren.scm;

import hudson.util.FormApply;
import hudson.util.QuotedStringTokenizer;

import java.io.IOException;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public class ScmApiResponse {

    public static HttpResponse createSuccess() {
        // With no destination and no message, every non-API request ends in a page reload.
        return createSuccess(null, null);
    }

    /**
     * Branches are tried in order: API call gives 200; Save with a destination redirects;
     * otherwise a message shows a notification; otherwise the page reloads. Example:
     * createSuccess("..", "Saved") redirects to ".." on Save but shows "Saved" on Apply.
     */
    public static HttpResponse createSuccess(String saveDestination, String applyMessage) {
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest req, StaplerResponse rsp, Object node)
                    throws IOException {
                if (isApiRequest(req)) {
                    rsp.setStatus(StaplerResponse.SC_OK);
                } else if (saveDestination != null && !FormApply.isApply(req)) {
                    // Leave page on save
                    rsp.sendRedirect(saveDestination);
                } else if (applyMessage != null) {
                    // Show transient message on apply
                    showNotification(rsp, applyMessage, "OK");
                } else {
                    // Or just reload page
                    executeScript(rsp, "location.reload()");
                }
            }
        };
    }

    public static HttpResponse createError(String errorMessage) {
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest req, StaplerResponse rsp, Object node)
                    throws IOException {
                if (isApiRequest(req)) {
                    // Javascript is unable to read the response text on API calls
                    // Although a response message can be set, it needs to be fetched from a header field
                    rsp.setHeader("X-Error-Message", errorMessage);
                    // The message travels only in the header; the 400 body is whatever sendError
                    // produces.
                    rsp.sendError(StaplerResponse.SC_BAD_REQUEST);
                } else {
                    showNotification(rsp, errorMessage, "ERROR");
                }
            }
        };
    }

    /**
     * Requests without a Jenkins-Crumb parameter count as API calls; requests that carry it get
     * the HTML script responses.
     */
    private static boolean isApiRequest(StaplerRequest req) {
        return req.getParameter("Jenkins-Crumb") == null;
    }

    private static void showNotification(StaplerResponse rsp, String message, String type) throws IOException {
        // Quoting turns the message into a JavaScript string literal, so quotes in it cannot end
        // the call early; type names a notificationBar constant such as OK or ERROR.
        executeScript(rsp, "notificationBar.show(" + QuotedStringTokenizer.quote(message) + ",notificationBar." + type + ")");
    }

    private static void executeScript(StaplerResponse rsp, String script) throws IOException {
        rsp.setContentType("text/html;charset=UTF-8");
        // The script only runs when something calls window.applyCompletionHandler with a window w;
        // with(w) makes names like location and notificationBar resolve against that window.
        rsp.getWriter().println("<html><body><script>" +
                "window.applyCompletionHandler = function (w) {" +
                "  with(w) {" + script + "  }" +
                "};" +
                "</script></body></html>");
    }
}
