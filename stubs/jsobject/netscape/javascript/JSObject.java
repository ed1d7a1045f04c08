/*
 * Stand-in for the web page's side of netscape.javascript.JSObject, patched into the JDK's
 * jdk.jsobject module by the applet host (java --patch-module jdk.jsobject=target/jsobject
 * --add-reads jdk.jsobject=java.desktop). JDK 17's JSObject has no getWindow(Applet); this one
 * gives the applet a page window that prints each eval and setMember it receives, one line each:
 *   JS eval: <script>
 *   JS setMember: <object>.<name>=<value>
 * Built by the pom (exec javac) into target/jsobject, outside the program's classes.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;

public abstract class JSObject
{
    protected JSObject()
    {
    }

    public abstract Object call(String methodName, Object... args) throws JSException;

    public abstract Object eval(String s) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;

    public abstract void removeMember(String name) throws JSException;

    public abstract Object getSlot(int index) throws JSException;

    public abstract void setSlot(int index, Object value) throws JSException;

    /** The page window that holds the applet. */
    public static JSObject getWindow(Applet applet) throws JSException
    {
        return new Page("window");
    }

    /** A page object (the window, or its document) that keeps its members and prints what it is told. */
    public static class Page extends JSObject
    {
        private final String name;
        private final Map<String, Object> members = new HashMap<String, Object>();

        Page(String name)
        {
            this.name = name;
            if (name.equals("window"))
                members.put("document", new Page("document"));
        }

        public Object call(String methodName, Object... args)
        {
            return eval(methodName + "(" + String.join(",", java.util.Arrays.stream(args).map(String::valueOf).toArray(String[]::new)) + ")");
        }

        public Object eval(String s)
        {
            System.out.println("JS eval: " + s);
            return null;
        }

        public synchronized Object getMember(String member)
        {
            return members.get(member);
        }

        public synchronized void setMember(String member, Object value)
        {
            System.out.println("JS setMember: " + name + "." + member + "=" + value);
            members.put(member, value);
        }

        public synchronized void removeMember(String member)
        {
            members.remove(member);
        }

        public Object getSlot(int index)
        {
            return getMember(Integer.toString(index));
        }

        public void setSlot(int index, Object value)
        {
            setMember(Integer.toString(index), value);
        }

        public String toString()
        {
            return name;
        }
    }
}
