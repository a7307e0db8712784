package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset maker's full-screen canvas, which cannot be had. The game uses only
 * what Canvas already has (setFullScreenMode, repaint), so this adds nothing to it.
 */
public abstract class FullCn extends Canvas
{
}
