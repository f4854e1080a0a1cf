/*
 * Callback interface with one method, called when a video ad has finished.
 */
package com.jirbo.adcolony;

public interface AdColonyVideoListener
{
   public void onAdColonyVideoFinished();
}
