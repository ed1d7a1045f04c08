/*
 * Wraps an object in a dynamic proxy that logs protocol traffic. The proxy implements the
 * interfaces the object's class declares directly; calls named logCommand or logReply log their
 * first argument at FINER with the calling thread's name, and every call returns null. Only the
 * logger is kept, so no call is passed on to the object.
 */
package com.talveno.interactivetransfer.engine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

class MessageProxy implements InvocationHandler {
    private Logger logger;
    
	public static Object newInstance(Object obj, Logger logger) {
	    // getInterfaces() lists only interfaces declared by obj's own class, not those of its
	    // superclasses.
	    return Proxy.newProxyInstance(
	        obj.getClass().getClassLoader(),
	        obj.getClass().getInterfaces(),
	        new MessageProxy(obj, logger));
	}

	private MessageProxy(Object obj, Logger logger) {
		this.logger = logger;
	}

	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
	    if (m.getName().equals("logCommand") && logger.isLoggable(Level.FINER)) {
	        logger.finer(Thread.currentThread().getName() + ": WRITE " + args[0]);
	    }
	    if (m.getName().equals("logReply") && logger.isLoggable(Level.FINER)) {
	        logger.finer(Thread.currentThread().getName() + ": READ --> " + args[0]);
	    }
	    // Any interface method with a primitive return type will throw a NullPointerException from
	    // the proxy, since null cannot be unboxed.
	    return null;
	}

}
