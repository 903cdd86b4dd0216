package com.veldeno.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.veldeno.ExitTrap;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

/**
 * The start command: runs the app from its launcher on the host, with the API server stand-in answering. Each step
 * of the system property "steps" (separated by ';') is a tap ("click:&lt;text or id&gt;"), a typed text
 * ("type:&lt;id&gt;=&lt;text&gt;"), a pick in a drop-down ("select:&lt;id&gt;=&lt;entry&gt;"), "back", "sms:&lt;mobile&gt;" (the
 * server's last SMS to that number, delivered as the system would), "permission:allow" or "permission:deny" (the
 * answer to the system's permission prompt), "camera:&lt;text&gt;" (the camera app hands the app a picture of a QR
 * code holding that text), "wait:&lt;seconds&gt;" (the user waits that long), "pull:&lt;id&gt;" (pull to refresh),
 * "drag:&lt;card text&gt;=&lt;card text&gt;" (a card dragged onto another), "offline" and "online" (the API server stops
 * answering, and answers again; "offline:device" also takes the device's connection), "finger:enrol", "finger:match"
 * or "finger:miss" (a fingerprint enrolled on the device; the next scan matches, or fails) or
 * "push:&lt;title&gt;=&lt;text&gt;" (a push message arrives and the user taps its notification). After the launch and after
 * each step it prints the activity on screen with its visible texts, and what the app handed outside itself since
 * (toasts, other apps' activities), and writes target/screens/NN.png. When the app ends its process (System.exit),
 * the system starts the activity it last asked for, as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp") // a phone's screen
public class Start {

    @Test
    public void run() throws Exception {
        Host host = Host.create();
        new File("target/screens").mkdirs();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            host.launch();
            show(host, 0, "launch");
            String steps = System.getProperty("steps", "");
            int n = 0;
            for (String step : steps.split(";")) {
                if (step.isBlank()) continue;
                String[] parts = step.trim().split(":", 2);
                String arg = parts.length > 1 ? parts[1] : "";
                String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
                String value = arg.substring(arg.indexOf('=') + 1);
                try {
                    switch (parts[0]) {
                        case "click": host.click(arg); break;
                        case "type": host.type(key, value); break;
                        case "select": host.select(key, value); break;
                        case "back": host.back(); break;
                        case "sms": host.deliverSms(arg); break;
                        case "permission": host.answerPermissions(arg.equals("allow")); break;
                        case "camera": host.camera(Host.qrPicture(arg)); break;
                        case "wait": host.waitFor(Duration.ofSeconds(Long.parseLong(arg))); break;
                        case "pull": host.pull(host.find(arg)); break;
                        case "drag": host.drag(key, value); break;
                        case "offline": host.offline(arg.equals("device")); break;
                        case "online": host.online(); break;
                        case "finger":
                            if (arg.equals("enrol")) Host.enrolFingerprint();
                            else host.finger(arg.equals("match"));
                            break;
                        case "push": host.pushMessage(key, value); break;
                        default: throw new IllegalArgumentException("unknown step " + step);
                    }
                } catch (ExitTrap.Exit exit) {
                    System.out.println("(the app ended its process with " + exit.status + "; the system starts it again)");
                    host.settle();
                }
                show(host, ++n, step.trim());
            }
        } finally {
            System.setSecurityManager(previous);
            host.stop();
        }
    }

    private static void show(Host host, int n, String step) throws Exception {
        String png = String.format(Locale.ROOT, "target/screens/%02d.png", n);
        if (host.activity() == null) {
            System.out.println("=== " + step + " -> no activity on screen\n" + host.handedOut());
            return;
        }
        host.png(png);
        System.out.println("=== " + step + " -> " + host.activity().getClass().getSimpleName() + " (" + png + ")\n" + host.screen() + host.handedOut());
    }
}
