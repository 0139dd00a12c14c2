package com.brasaren.docksignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the dock's companion app (com.brasaren.docksignal) and the dock it owns: the
 * service that SonrDock binds with the action com.brasaren.docksignal.SonrDockService.open. It
 * speaks the companion's side of SonrDock's Messenger protocol: register (10), reopen (80),
 * unregister (20), inject (30) and media requests (99) are answered with the reply (4195) that
 * carries the request's arg1; the dock's state (4136), type (4146), version (4156) and button
 * presses (4166) are pushed to every registered client. A run or test plays the dock with
 * {@link #dockConnected}, {@link #press} and {@link #dockDisconnected}. There is no sound output
 * here, so playback requests fail and nothing is ever playing.
 */
public class SonrDockService extends Service {

    public static final int DOCK_CONNECTED = 514;
    public static final int DOCK_DISCONNECTED = 515;
    public static final int DOCK_JUST_DISCONNECTED = 516;
    public static final int DOCK_JUST_CONNECTED = 517;

    private final List<Messenger> clients = new ArrayList<Messenger>();
    private boolean connected;
    private int dockType = 255;
    private int dockVersion;

    /**
     * Each request is handled in the binder call that brings it, as the companion does on its
     * binder thread. In one process the client's Messenger hands over its own Message object, which
     * a Looper would recycle after dispatch while SonrDock still reads it (it matches the reply on
     * its request's arg1), so the request is read here and never queued.
     */
    private final IBinder binder = new IMessenger.Stub() {
        @Override
        public void send(Message msg) {
            handle(msg.what, msg.arg1, msg.arg2, msg.replyTo);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The dock is plugged in: its type and version, then "just connected", go to every client. */
    public synchronized void dockConnected(int type, int version) {
        connected = true;
        dockType = type;
        dockVersion = version;
        for (Messenger client : clients)
            sendState(client, DOCK_JUST_CONNECTED);
    }

    /** The dock is unplugged: "just disconnected" goes to every client. */
    public synchronized void dockDisconnected() {
        connected = false;
        dockType = 255;
        for (Messenger client : clients)
            push(client, 4136, DOCK_JUST_DISCONNECTED);
    }

    /** A button on the dock: the signal goes to every client while the dock is connected. */
    public synchronized void press(int button) {
        if (!connected)
            return;
        for (Messenger client : clients)
            push(client, 4166, button);
    }

    private synchronized void handle(int what, int arg1, int arg2, Messenger replyTo) {
        int result = 0;
        switch (what) {
        case 10: // register: arg2 is the client's dock type
        case 80: // reopen
            if (replyTo != null && !clients.contains(replyTo))
                clients.add(replyTo);
            if (replyTo != null)
                sendState(replyTo, connected ? DOCK_CONNECTED : DOCK_DISCONNECTED);
            break;
        case 20: // unregister
            clients.remove(replyTo);
            break;
        case 30: // inject a user signal: the debug switches (0x4BB..0x4EE) are the companion's own
            if (arg1 < 0x4BB || arg1 > 0x4EE) {
                for (Messenger client : clients)
                    push(client, 4166, arg1);
            }
            break;
        case 99:
            result = media(arg1, arg2);
            break;
        default:
            return;
        }
        if (replyTo != null)
            push(replyTo, 4195, arg1, result);
    }

    /** The answer (reply arg2) to media command cmd with argument arg. */
    private int media(int cmd, int arg) {
        switch (cmd) {
        case 199: // is the dock of type arg connected
            return connected && dockType == arg ? 1 : 0;
        case 197: // connected dock type
            return connected ? dockType : -1;
        case 198: // is the service running
            return 1;
        case 90: // flush: there is no playback mode to reset
            return 0;
        case 100: // is playing
        case 101: // is active
        case 102: // is a valid alarm
            return 0;
        default: // playback commands: there is no player here
            return -1;
        }
    }

    private void sendState(Messenger client, int state) {
        if (connected) {
            push(client, 4146, dockType);
            push(client, 4156, dockVersion);
        }
        push(client, 4136, state);
    }

    private void push(Messenger client, int what, int arg1) {
        push(client, what, arg1, 0);
    }

    private void push(Messenger client, int what, int arg1, int arg2) {
        try {
            client.send(Message.obtain(null, what, arg1, arg2));
        } catch (RemoteException e) {
            // the client's process is gone; it registers again when it reopens
        }
    }
}
