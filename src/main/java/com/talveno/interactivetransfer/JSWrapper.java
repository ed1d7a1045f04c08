package com.talveno.interactivetransfer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JApplet;

/**
 * Gives reflective access to the browser's JSObject. Every failure yields null or no action, so
 * this class never throws to its callers.
 */
public class JSWrapper {

   public static boolean inBrowser(JApplet applet) {
      return getWindow(applet) != null;
   }

   /*
    * 
    * Returns the JSObject obtained from JSObject.getWindow(Applet), with 'applet' as the argument.
    * Returns null if this code is not running within the browser.
    * 
    * This implementation uses reflection, so that the JVM can run this code without crashing
    * when no browser is present.
    * 
    */
   public static Object getWindow(JApplet applet) {
      try {
         Class<?> appletClass = Class.forName("java.applet.Applet");
         Class<?> jsobject = Class.forName("netscape.javascript.JSObject");
         Method getWindow = jsobject.getMethod("getWindow", appletClass);
         // getWindow is static, so the receiver is null. This fails with ClassNotFoundException
         // when the plugin classes are absent.
         return getWindow.invoke(null, applet);
      } catch (Throwable e) {
         // Every failure becomes null, and inBrowser relies on that to report that no browser is
         // present.
         e.printStackTrace();
      }
      return null;
   }

   /*
    * 
    * Obtains the value of 'member' by calling method JSObject.getMember(String member) on 'owner'
    * Returns the value, or null on error.
    * 
    * This implementation uses reflection, so that the JVM can run this code without crashing
    * when no browser is present.
    * 
    */
   public static Object getMember(Object owner, String member) {
      try {
         // The lookup uses member's runtime class, so a null owner or member fails here and null
         // is returned.
         Method getMember = owner.getClass().getMethod("getMember", member.getClass());
         return getMember.invoke(owner, member);
      } catch (Throwable discard) {
      }
      return null;
   }

   /*
    * 
    * Sets the value of 'member' by calling method JSObject.setMember(String member, Object value) on 'owner'
    * 
    * This implementation uses reflection, so that the JVM can run this code without crashing
    * when no browser is present.
    * 
    */
   public static void setMember(Object owner, String member, Object value) {
      try {
         // A null owner fails at this lookup, and the call is silently skipped.
         Method setMember = owner.getClass().getMethod("setMember", String.class, Object.class);
         setMember.invoke(owner, member, value);
      } catch (Throwable discard) {
      }
   }

   /*
    * 
    * Evaluates 'command' by calling method JSObject.eval(String command) on 'browser'
    * 
    * This implementation uses reflection, so that the JVM can run this code without crashing
    * when no browser is present.
    * 
    */
   public static void eval(Object browser, String command) {
      // getWindow returns null outside a browser, so that case is a quiet no-op.
      if (browser == null) return;
      try {
         Method eval = browser.getClass().getMethod("eval", command.getClass());
         eval.invoke(browser, command);
      } catch (InvocationTargetException e) {
         // Filter out NullPointerException
         if (!(e.getCause() instanceof NullPointerException)) {
            e.getCause().printStackTrace();
         }
      } catch (NullPointerException e) {
         // Ignore it
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }
}
