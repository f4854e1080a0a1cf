/*
 * Callback that receives a virtual currency result with its name and amount.
 */
package com.jirbo.adcolony;

public interface AdColonyVirtualCurrencyListener
{
   public void onVirtualCurrencyResult(boolean success, String name, int amount);
}
