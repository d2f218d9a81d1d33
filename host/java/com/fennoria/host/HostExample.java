/*
 * Command-line entry that makes one host call. main puts the whole call string into a system
 * property and runs Run under JUnit, exiting with 0 on success and 1 on failure. Run.run reads the
 * property inside the Robolectric sandbox, makes the call on a fresh Host, answers any permission
 * request, and starts and describes any page the host opened, printing new replies after each
 * step.
 */
package com.fennoria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;

/**
 * The start: runs one JS call named on the command line, "Class method [json] [deny]", on the host
 * and prints what comes back, the page it opened and its texts.
 */
public class HostExample {

    public static void main(String[] args) {
        // Only the first argument is read, so the whole call must be passed as one quoted
        // argument.
        System.setProperty("host.call", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The call under HostRunner (the sandbox reloads classes: the call comes in a system property). */
    @RunWith(HostRunner.class)
    public static class Run {
        private int printed;

        @Test
        public void run() {
            // The limit of 3 keeps the JSON's spaces: "Cam open {\"a\": 1} deny" splits into
            // "Cam", "open" and "{\"a\": 1} deny".
            String[] a = System.getProperty("host.call").trim().split("\\s+", 3);
            String json = a.length > 2 ? a[2].trim() : "";
            boolean deny = json.equals("deny") || json.endsWith(" deny");
            // Cuts the four letters of "deny", so "{\"a\":1} deny" becomes "{\"a\":1}", and "deny"
            // alone becomes empty, which means no arguments.
            json = deny ? json.substring(0, json.length() - 4).trim() : json;
            Host host = Host.open();
            Object ret = host.call(a[0], a[1], json.isEmpty() ? null : json);
            System.out.println("return: " + ret);
            print(host);
            if (shadowOf(host.activity()).getLastRequestedPermission() != null) {
                System.out.println("permissions " + (deny ? "denied" : "granted"));
                host.answerPermissions(!deny);
                print(host);
            }
            Intent next = shadowOf(host.activity()).peekNextStartedActivity();
            // Only an explicit component can be built as a page; any other start is just printed.
            if (next != null && next.getComponent() != null) {
                Activity page = host.startPage();
                System.out.println("page: " + page.getClass().getName());
                Bundle extras = page.getIntent().getExtras();
                for (String key : extras == null ? java.util.Set.<String>of() : extras.keySet()) {
                    System.out.println("  extra " + key + " = " + extras.get(key));
                }
                System.out.println("  texts: " + Host.visibleTexts(page));
                print(host);
            } else if (next != null) {
                System.out.println("started: " + next);
            }
        }

        private void print(Host host) {
            // printed remembers how far output has got, so each reply is printed exactly once
            // across calls.
            for (; printed < host.replies().size(); printed++) {
                System.out.println("reply: " + host.replies().get(printed));
            }
        }
    }
}
