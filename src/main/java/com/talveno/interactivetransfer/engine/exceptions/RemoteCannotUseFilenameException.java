/*
 * A remote-agent exception whose getFilename looks up the "name" key in the message set given at
 * construction.
 */
package com.talveno.interactivetransfer.engine.exceptions;

import java.util.HashMap;

public class RemoteCannotUseFilenameException extends RemoteAgentException
{
    public RemoteCannotUseFilenameException(String txt, HashMap<String, String> set)
    {
        super(txt, set);
    }

    public String getFilename()
    {
        return getMessageSet().get("name");
    }
}
