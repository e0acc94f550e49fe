package com.velnenor.xperiatransfer.libxt;

import java.util.ArrayList;
import java.util.List;

/**
 * A message that a merge or import added, as shown on the finish screen.
 */
public class MergedMessage {
    public String messageText = "";
    public List<String> recipients = new ArrayList<String>();
    public boolean isFromMe = false;
}
