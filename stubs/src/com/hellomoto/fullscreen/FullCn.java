/*
 * Stand-in for Motorola's full-screen Canvas, a device API that no registry
 * serves: a Canvas that turns full-screen mode on and keeps its commands on
 * the soft keys, the left one (-6) for the first command, the right one (-7)
 * for the second. A full-screen Canvas gets the soft keys as key codes.
 */
package com.hellomoto.fullscreen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public abstract class FullCn extends Canvas {
    private Vector commands = new Vector();
    private CommandListener listener;

    protected FullCn() {
        setFullScreenMode(true);
    }

    public void addCommand(Command c) {
        super.addCommand(c);
        if (!commands.contains(c)) {
            commands.addElement(c);
        }
    }

    public void removeCommand(Command c) {
        super.removeCommand(c);
        commands.removeElement(c);
    }

    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        listener = l;
    }

    protected void keyPressed(int keyCode) {
        int i = -6 - keyCode;
        if (i >= 0 && i < commands.size() && listener != null) {
            listener.commandAction((Command) commands.elementAt(i), this);
        }
    }
}
