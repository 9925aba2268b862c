package com.cyvevex.digipass.mobile.android.views.activities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and drives it with typed commands, one a line, from the file
 * given as the first argument or as -Dcommands=FILE, or else from standard input. After each command it prints the screen
 * and saves it as screens/NN.png (-Dscreens=DIR for another directory). Commands:
 * press CODE|TEXT, type ID TEXT (ID 10 on the time screen: yyyy-mm-dd hh:mm), back (also cancels a
 * dialog), choose N|TEXT (an answer of a choice dialog), scan FILE.png (scan alone: cancel the
 * scanner), shake, link URI (open a deep link), leave, return, wait SECONDS, quit. Lines starting
 * with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSession {

   public static void main(final String[] args) {
      if (args.length > 0) {
         // The test method takes no arguments, so the file name reaches session() through this
         // system property.
         System.setProperty("commands", args[0]);
      }
      final Result result = JUnitCore.runClasses(AppSession.class);
      for (final Failure failure : result.getFailures()) {
         System.out.println(failure.getTrace());
      }
      // The exit status is 0 only when the session test passed, so a script can tell a failed run.
      System.exit(result.wasSuccessful() ? 0 : 1);
   }

   @Test public void session() throws Exception {
      // Maven passes -Dcommands=${commands} as it is when no file is given.
      final String commands = System.getProperty("commands", "$");
      // With no property set the default "$" also selects standard input.
      final BufferedReader in = new BufferedReader(commands.startsWith("$") ? new InputStreamReader(System.in) : new FileReader(commands));
      final File screens = new File(System.getProperty("screens", "screens"));
      screens.mkdirs();
      final AppDriver app = new AppDriver().start(null);
      int shot = 0;
      // Shot 00 is the start screen, before any command. "%02d" keeps names in order up to 99;
      // shot 100 gets three digits.
      show(app, new File(screens, String.format("%02d.png", shot++)));
      for (String line; (line = in.readLine()) != null;) {
         line = line.trim();
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         System.out.println("> " + line);
         // At most three words, so the TEXT of "type ID TEXT" keeps its inner spaces.
         final String[] words = line.split("\\s+", 3);
         try {
            switch (words[0]) {
               // press and choose take the rest of the line after the command word and its space
               // (6 and 7 characters), so a text with spaces stays whole. A bare "press" throws
               // here and is reported as failed.
               case "press": app.press(line.substring(6).trim()); break;
               case "type": app.type(Integer.parseInt(words[1]), words.length > 2 ? words[2] : ""); break;
               case "back": app.back(); break;
               case "choose": app.choose(line.substring(7).trim()); break;
               case "scan": app.scan(words.length > 1 ? new File(words[1]) : null); break;
               case "shake": app.shake(); break;
               case "link": app.link(words[1]); break;
               case "leave": app.leave(); break;
               case "return": app.comeBack(); break;
               case "wait": app.await(Integer.parseInt(words[1])); break;
               // quit ends without showing another screen.
               case "quit": return;
               // continue skips the screenshot, so an unknown command uses no shot number.
               default: System.out.println("unknown command: " + words[0]); continue;
            }
         } catch (final Exception e) {
            System.out.println("failed: " + e);
         }
         show(app, new File(screens, String.format("%02d.png", shot++)));
      }
   }

   private static void show(final AppDriver app, final File png) throws Exception {
      app.save(png);
      System.out.print(app.describe());
      System.out.println("  (" + png + ")");
   }
}
