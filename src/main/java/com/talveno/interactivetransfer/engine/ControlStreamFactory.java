/*
 * Maps the three protocol names mxwan, mxtcp and plain to a new ControlStreamHandler each time,
 * and returns null for any other name.
 */
package com.talveno.interactivetransfer.engine;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class ControlStreamFactory implements URLStreamHandlerFactory {
   @Override
   public URLStreamHandler createURLStreamHandler(String protocol) {
      // Returning null lets java.net.URL fall back to its default handler lookup for any other
      // protocol.
      if (!protocol.equals("mxwan") && !protocol.equals("mxtcp") && !protocol.equals("plain"))
         return null;
      return new ControlStreamHandler();
   }
}
