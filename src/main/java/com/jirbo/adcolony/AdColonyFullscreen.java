package com.jirbo.adcolony;

/** Video ad activity for phones: the full screen in landscape. */
public class AdColonyFullscreen extends AdColonyVideo
{
}
