package com.talveno.interactivetransfer;

import com.talveno.interactivetransfer.engine.TransferEngine;
import com.talveno.interactivetransfer.engine.TransferListener;
import com.talveno.interactivetransfer.engine.exceptions.ConfigurationException;

import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Applet that turns HTML parameters into engine properties, runs the dialog and transfer loop on
 * its own thread, and forwards UI events to page JavaScript.
 */
public class TransferApplet extends JApplet {

   static final long serialVersionUID = 0;
   private StatusPanel status = null;
   private TransferEngine engine = null;
   private String cancelLabel;
   private String onCancelCommand;
   private String onCloseCommand;
   private String onCompleteCommand;
   private String onConnectionCommand;
   private String onFileCommand;
   private String onInfoCommand;
   private String onLessCommand;
   private String onMoreCommand;
   private String onPauseCommand;
   private String onResumeCommand;
   private String bgColor;
   private String fgColor;

   public TransferApplet() {
      try {
         UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {
         e.printStackTrace();
      }
      // The system look and feel is set after components may exist, so they are refreshed.
      SwingUtilities.updateComponentTreeUI(this);

      UIManager.LookAndFeelInfo info[] = UIManager.getInstalledLookAndFeels();
      // An installed look and feel named "GTK+" overrides the system one. If setting it fails, the
      // previous choice stays.
      for (UIManager.LookAndFeelInfo i : info) {
         if (i.getName().equals("GTK+")) {
            try {
               UIManager.setLookAndFeel(i.getClassName());
            } catch (Exception discard) {
            }
         }
      }
   }

   @Override
   public void init() {
      super.init();
      // The engine must exist before setParameterIfPresent, which reads its package name.
      engine = new TransferEngine();

      Properties props = new Properties();
      setParameterIfPresent(props, "mode");
      setParameterIfPresent(props, "transport");
      setParameterIfPresent(props, "agent_list");
      setParameterIfPresent(props, "url_list");
      setParameterIfPresent(props, "user");
      setParameterIfPresent(props, "password");
      setParameterIfPresent(props, "files");
      setParameterIfPresent(props, "destination_dir");
      setParameterIfPresent(props, "service_data");
      setParameterIfPresent(props, "session_id");
      setParameterIfPresent(props, "ca_certificate");
      setParameterIfPresent(props, "retries");
      setParameterIfPresent(props, "restarts");
      setParameterIfPresent(props, "bandwidth_throttle");
      setParameterIfPresent(props, "encrypt");
      setParameterIfPresent(props, "streams");
      setParameterIfPresent(props, "logging");
      setParameterIfPresent(props, "trace");
      setParameterIfPresent(props,  "udp.target_rate");
      setParameterIfPresent(props,  "udp.minimum_rate");
      setParameterIfPresent(props,  "udp.aggressiveness");

      // Properties are applied only when at least one parameter was given. Configuration errors
      // are ignored, leaving the engine as it was.
      if(props.size() > 0) {
         try {
            engine.setProperties(props);
         } catch (ConfigurationException e) {
            //Do nothing
         }
      }

      String config = getParameter(".config");
      // The literal string "null" counts as absent, as in setParameterIfPresent.
      if (config != null && !config.equals("null")) {
         try {
            engine.setObfuscatedProperties(config, this);
         } catch (ConfigurationException e) {
            //Do nothing
         }
      }

      setCancelLabel(getParameter("cancelLabel"));
      onCancel(getParameter("onCancel"));
      onClose(getParameter("onClose"));
      onComplete(getParameter("onComplete"));
      onConnection(getParameter("onConnection"));
      onInfo(getParameter("onInfo"));
      onFile(getParameter("onFile"));
      onLess(getParameter("onLess"));
      onMore(getParameter("onMore"));
      onPause(getParameter("onPause"));
      onResume(getParameter("onResume"));
      setBgColor(getParameter("bgColor"));
      setFgColor(getParameter("fgColor"));

      status = new StatusPanel(this, engine);

      // displaySettings blocks on dialogs and on waitForTransfer, so it runs on its own thread to
      // let init return.
      Thread t = new Thread("Applet Main UI") {
         public void run() {
            displaySettings();
         }
      };
      t.start();
   }

   public void destroy() {
      // Fields are nulled after release, so a repeat call from displaySettings and from the
      // browser skips the finished parts.
      if (status != null) {
         status.cancel();
         status = null;
      }
      if (engine != null) {
         engine.cancelTransfer();
         engine.release();
         engine = null;
      }
      super.destroy();
   }

   public void displaySettings() {
      // This is captured once, before any dialog, and decides whether a failed transfer is
      // retried.
      boolean incomplete = !engine.isValidTransfer();
      boolean first = true;
      TransferListener.CompletionStatus status;
      while (true) {
         // app is reset on each pass, so the first dialog of a pass always constructs a new
         // Application.
         Application app = null;

         // Show dialog if incomplete, but only on retry
         if (!first && incomplete) {
            if (app == null)
               app = new Application(this, engine);
            else
               app.doDialog();
            // Closing the dialog tears down the applet and ends this thread.
            if (app.isClosed()) {
               try {
                  doCloseCommand();
                  destroy();
               } catch (Throwable discard) {
               }
               return;
            }
         }

         // Show dialog if transfer is invalid (for any reason)
         while (engine != null && !engine.isValidTransfer()) {
            if (app == null)
               app = new Application(this, engine);
            else
               app.doDialog();
            if (app.isClosed()) {
               try {
                  doCloseCommand();
                  destroy();
               } catch (Throwable discard) {
               }
               return;
            }
         }

         try {
            // A start failure is only printed, and the loop still waits on the engine.
            if (engine != null) engine.startTransfer();
         } catch (Exception e) {
            e.printStackTrace();
         }

         first = false;

         // destroy nulls the engine, and that ends the loop.
         if (engine == null) break;
         status = engine.waitForTransfer();
         // Complete initial settings give exactly one run. Incomplete ones repeat, with the dialog
         // shown again, for as long as the transfer ends in FAILURE.
         if (!incomplete || status != TransferListener.CompletionStatus.FAILURE) break;
      }
   }

   /*
    * Custom properties are sent in via HTML Transfer Applet Parameters. This function finds properties in the form
    * "mode", "logging", and the like, and prefixes them with the engine's package name before
    * setting them in the Properties object passed in.
    */
   private void setParameterIfPresent(Properties props, String name) {
      // Example: "mode" is stored as "com.talveno.interactivetransfer.engine.mode".
      String baseProperty = engine.getClass().getPackage().getName() + ".";
      String value = getParameter(name);
      // A missing parameter or the literal "null" is skipped.
      if (value == null || value.equals("null")) return;
      props.put(baseProperty + name, value);
   }

   /**
    * Sets the formatting string to use for the Cancel button.
    */
   public void setCancelLabel(String label) {
      cancelLabel = label;
   }

   /**
    * Returns the formatting string to use for the Cancel button. See 'setCancelLabel'.
    */
   public String getCancelLabel() {
      return cancelLabel;
   }

   /**
    * Sets the Javascript statement to be evaluated when Cancel is clicked.
    */
   public void onCancel(String command) {
      onCancelCommand = command;
   }

   /**
    * Sets the Javascript statement to be evaluated when Close is clicked.
    */
   public void onClose(String command) {
      onCloseCommand = command;
   }

   /**
    * Sets the Javascript statement to be evaluated when a transfer completes or otherwise exits.
    */
   public void onComplete(String command) {
      onCompleteCommand = command;
   }

   /**
    * Sets the Javascript statement to be evaluated when a connection is made to a server.
    */
   public void onConnection(String command) {
      onConnectionCommand = command;
   }

   /**
    * Sets the Javascript statement to be evaluated when an informative statement is printed on screen.
    */
   public void onInfo(String command) {
      onInfoCommand = command;
   }

   /**
    * Sets the Javascript statement to be evaluated when a new file is added to the transfer list.
    */
   public void onFile(String command) {
      onFileCommand = command;
   }

   /**
    * Sets the Javascript statement to be evaluated when the less-info button is clicked.
    */
   public void onLess(String command) {
      onLessCommand = command;
   }

   /**
    * Sets the Javascript statement to be evaluated when the more-info button is clicked.
    */
   public void onMore(String command) {
      onMoreCommand = command;
   }

   /**
    * Sets the Javascript statement to be evaluated when the transfer is paused.
    */
   public void onPause(String command) {
      onPauseCommand = command;
   }

   /**
    * Sets the Javascript statement to be evaluated when the transfer is resumed.
    */
   public void onResume(String command) {
      onResumeCommand = command;
   }

   /**
    * Sets the background color.
    */
   public void setBgColor(String color) {
      bgColor = color;
   }

   /**
    * Gets the background color.
    */
   public String getBgColor() {
      return bgColor;
   }

   /**
    * Sets the foreground color.
    */
   public void setFgColor(String color) {
      fgColor = color;
   }

   /**
    * Gets the foreground color.
    */
   public String getFgColor() {
      return fgColor;
   }

   /**
    * Synchronized so commands from different threads are evaluated one at a time. A null or empty
    * command does nothing.
    */
   synchronized void doCommand(String command) {
      if (command == null || command.length() == 0) return;
      try {
         JSWrapper.eval(JSWrapper.getWindow(this), command);
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   void doCancelCommand() {
      doCommand(onCancelCommand);
   }

   void doCloseCommand() {
      doCommand(onCloseCommand);
   }

   void doCompleteCommand(String status) {
      if (onCompleteCommand != null) {
         // status must be non-null. Every "%status%" in the template is replaced.
         status = escapeString(status);
         doCommand(onCompleteCommand.replace("%status%", status));
      }
   }

   void doConnectionCommand(String status, String sessionId) {
      if (onConnectionCommand != null) {
         String escapedStatus = escapeString(status);
         String escapedSession = "";
         // status must be non-null. A null sessionId becomes an empty string.
         if (sessionId != null) escapedSession = escapeString(sessionId);
         doCommand(onConnectionCommand.replace("%status%", escapedStatus).replace("%sessionId%", escapedSession));
      }
   }

   void doFileCommand(String filename, long size, String state) {
      if (onFileCommand != null) {
         filename = escapeString(filename);
         state = escapeString(state);
         // size is inserted as a plain decimal, unescaped.
         doCommand(onFileCommand.replace("%name%", filename).replace("%size%", "" + size).replace("%state%", state));
      }
   }

   void doInfoCommand(String msg) {
      if (onInfoCommand != null) {
         msg = escapeString(msg);
         doCommand(onInfoCommand.replace("%msg%", msg));
      }
   }

   // Escapes the value for use inside a Javascript string literal
   private String escapeString(String original) {
      // Backslashes are doubled first so that backslashes added by later steps are not doubled
      // again. For example, it's becomes it\'s and a\b becomes a\\b. Newlines are removed, while
      // CR, U+2028 and U+2029 are escaped because they would end a JavaScript string literal.
      return original
                     .replace("\\", "\\\\")
                     .replace("'", "\\'")
                     .replace("\"", "\\\"")
                     .replace("\n", "")
                     .replace("\r", "\\r")
                     .replace("\u2028", "\\u2028")
                     .replace("\u2029", "\\u2029");
   }

   void doLessCommand() {
      doCommand(onLessCommand);
   }

   void doMoreCommand() {
      doCommand(onMoreCommand);
   }

   void doPauseCommand() {
      doCommand(onPauseCommand);
   }

   void doResumeCommand() {
      doCommand(onResumeCommand);
   }
}
