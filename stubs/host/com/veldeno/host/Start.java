package com.veldeno.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: runs the app from its launcher on the host, with the API server stand-in answering. Each step
 * of the system property "steps" (separated by ';') is a tap ("click:&lt;text or id&gt;"), a typed text
 * ("type:&lt;id&gt;=&lt;text&gt;"), "back", or "sms:&lt;mobile&gt;" (the server's last SMS to that number, delivered as the
 * system would). After the launch and after each step it prints the activity on screen with its visible texts and
 * writes target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        Host host = Host.create();
        new File("target/screens").mkdirs();
        try {
            host.launch();
            show(host, 0, "launch");
            String steps = System.getProperty("steps", "");
            int n = 0;
            for (String step : steps.split(";")) {
                if (step.isBlank()) continue;
                String[] parts = step.trim().split(":", 2);
                switch (parts[0]) {
                    case "click": host.click(parts[1]); break;
                    case "type": host.type(parts[1].substring(0, parts[1].indexOf('=')), parts[1].substring(parts[1].indexOf('=') + 1)); break;
                    case "back": host.back(); break;
                    case "sms": host.deliverSms(parts[1]); break;
                    default: throw new IllegalArgumentException("unknown step " + step);
                }
                show(host, ++n, step.trim());
            }
        } finally {
            host.stop();
        }
    }

    private static void show(Host host, int n, String step) throws Exception {
        String png = String.format("target/screens/%02d.png", n);
        host.png(png);
        System.out.println("=== " + step + " -> " + host.activity().getClass().getSimpleName() + " (" + png + ")\n" + host.screen());
    }
}
